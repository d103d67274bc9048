/*
 * Determines which formats to offer for download: entries of the "DownloadOutputFormat"
 * collection, upper-cased, that also appear in the output-format collection and name a
 * WriterFileFormat constant. Without the "ReportGeneratorPlus" feature or either collection the
 * list is empty.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.format.writer.WriterFileFormat;

import java.util.ArrayList;
import java.util.List;

public class ReportManagerPlus {
    
    /**
     * Gets a list of formats selected to be offered for download. 
     * 
     * Note: Results are only returned if feature "ReportGeneratorPlus" is set.
     * 
     * @param application The application
     * 
     * @return List of formats for given application
     */
    public static List<String> getDownloadFormats( Application application ) {
        List<String> downloadFormats = new ArrayList<>();
       
        ValueList formats = application.getCollectionManager().
                getCollection( "DownloadOutputFormat" );
        if ( ( formats != null ) 
                && application.getAccessManager().hasFeature( "ReportGeneratorPlus" ) ) {
            // Getting the name also fills the output-format collection when it is empty, so the
            // lookup below sees the enabled formats.
            String collection = ReportManager.getOutputFormatsCollectionName( application );
            ValueList availableFormats = application.getCollectionManager().getCollection( collection );
           
            if ( availableFormats != null ) {
                for ( Value v : formats ) {
                    // Example: "pdf" becomes "PDF" and is kept only if "PDF" is available and
                    // WriterFileFormat.valueOf accepts it; a rejected name is logged and skipped.
                    String format = v.stringValue().toUpperCase();
                    if ( availableFormats.contains( new Value( format ) ) ) {
                        try {
                            WriterFileFormat.valueOf( format );
                            downloadFormats.add( format );
                        } catch ( IllegalArgumentException ex ) {
                            application.log( format + " is not valid as a download format" );
                        }
                    }
                }
            }
        }
 
        return downloadFormats;
    }
    
}
