package com.cyteto.v20.report;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizedString;

/**
 * The reports that exist for every document type without a stored definition: the full report
 * with all fields, and the minimal report with the descriptive and key fields only. In lists of
 * report names they appear under their captions, set in brackets so that they stand apart from
 * the stored reports.
 */
public enum DefaultReport {

    FULL( "DefaultReport" ),
    MINIMAL( "MinimalReport" );

    private final String captionName;

    DefaultReport( String captionName ) {
        this.captionName = captionName;
    }


    public LocalizedString getCaption() {
        return new LocalizedString( "Report", captionName );
    }


    /**
     * The caption in the language of the application.
     * 
     * @param brackets true for the caption in brackets, as report name lists show it
     */
    public String getCaption( Application application, boolean brackets ) {
        String caption = getCaption().toString( application );
        return brackets ? "[" + caption + "]" : caption;
    }


    /**
     * The default report whose caption, with or without brackets, is the given report name; null
     * for the name of a stored report. The untranslated caption (as stored without an application)
     * is recognized too.
     */
    public static DefaultReport getTypeForName( Application application, String reportName ) {
        if ( reportName == null ) {
            return null;
        }
        for ( DefaultReport defaultReport : values() ) {
            if ( reportName.equals( defaultReport.getCaption( application, true ) )
                    || reportName.equals( defaultReport.getCaption( application, false ) )
                    || reportName.equals( defaultReport.getCaption( null, true ) ) ) {
                return defaultReport;
            }
        }
        return null;
    }

}
