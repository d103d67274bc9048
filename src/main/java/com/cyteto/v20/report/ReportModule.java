/*
 * Report module whose constructor seeds three server-wide collections used by the report designer
 * and module, leaving any collection that already exists untouched. The two getters read settings
 * from the DocumentBasedReportConfig document: per-format line limits, checked by
 * ReportManager.checkMax, and replacement values for invalid numbers. Both return a marker (-1 or
 * null) when the setting is missing or null.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.impl.SimpleModule;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.report.definition.ReportTemplates;

public class ReportModule
        extends SimpleModule
        implements Reporting {

    public ReportModule( Application application, DocumentBasedReportConfig config,
            ReportTemplates templates ) {

        super( application, config );

        // Each seeding step only runs when the server has no collection of that name yet, so
        // values set elsewhere are not overwritten.
        ValueList chartTypes = Server.getServerCollectionManager()
                .getCollection( null, "ReportDesigner_ChartTypes" );
        if ( chartTypes == null ) {
            chartTypes = new ValueList( Server.getServer() );
            try {
                // Chart types are stored as numeric codes 1, 2 and 4 to 19, with 3 not in the
                // list.
                chartTypes.add( new Value( 1 ) );
                chartTypes.add( new Value( 2 ) );
                chartTypes.add( new Value( 4 ) );
                chartTypes.add( new Value( 5 ) );
                chartTypes.add( new Value( 6 ) );
                chartTypes.add( new Value( 7 ) );
                chartTypes.add( new Value( 8 ) );
                chartTypes.add( new Value( 9 ) );
                chartTypes.add( new Value( 10 ) );
                chartTypes.add( new Value( 11 ) );
                chartTypes.add( new Value( 12 ) );
                chartTypes.add( new Value( 13 ) );
                chartTypes.add( new Value( 14 ) );
                chartTypes.add( new Value( 15 ) );
                chartTypes.add( new Value( 16 ) );
                chartTypes.add( new Value( 17 ) );
                chartTypes.add( new Value( 18 ) );
                chartTypes.add( new Value( 19 ) );
            } catch ( Exception ex ) {
            }
            Server.getServerCollectionManager().setCollection(
                    "ReportDesigner_ChartTypes", chartTypes );
        }

        ValueList chartFileFormats = Server.getServerCollectionManager()
                .getCollection( null, "ReportDesigner_ChartFileFormats" );
        if ( chartFileFormats == null ) {
            chartFileFormats = new ValueList( Server.getServer() );
            try {
                // File formats for charts are seeded as the codes 0 and 1.
                chartFileFormats.add( new Value( 0 ) );
                chartFileFormats.add( new Value( 1 ) );
            } catch ( Exception ex ) {
            }
            Server.getServerCollectionManager().setCollection(
                    "ReportDesigner_ChartFileFormats", chartFileFormats );
        }
        
        ValueList invalidValueReplaces = Server.getServerCollectionManager()
                .getCollection( null, "ReportModule_InvalidReplaces" );
        if ( invalidValueReplaces == null ) {
            invalidValueReplaces = new ValueList( Server.getServer() );
            // Seeded as plain strings; "Empty" is also the value getReplacementForInvalidValues
            // handles specially.
            invalidValueReplaces.add( "Infinity" );
            invalidValueReplaces.add( "NaN" );
            invalidValueReplaces.add( "n/a" );
            invalidValueReplaces.add( "n.a." );
            invalidValueReplaces.add( "Empty");
            
            Server.getServerCollectionManager().setCollection( 
                    "ReportModule_InvalidReplaces", invalidValueReplaces );            
        }
    }

    /**
     * Maps the format to the config field "MaxLines" plus a suffix. Example: PDF reads
     * "MaxLinesPdf", and a stored 500 returns 500. Any format outside the seven listed, or a
     * missing or null field, returns -1.
     */
    public int getMaxLinesAllowed( OutputFormat format ) {
        
        String suffix = null;
        if ( format == OutputFormat.CSV ) {
            suffix = "Csv";
        } else if ( format == OutputFormat.HTML ) {
            suffix = "Html";
        } else if ( format == OutputFormat.PDF ) {
            suffix = "Pdf";
        } else if ( format == OutputFormat.RTF ) {
            suffix = "Rtf";
        } else if ( format == OutputFormat.VIEW ) {
            suffix = "View";
        } else if ( format == OutputFormat.XLS ) {
            suffix = "Xls";
        } else if ( format == OutputFormat.XLSX ) {
            suffix = "Xlsx";
        } else {
            return -1;
        }

        // Relies on the config passed to the constructor, held as super.config, being a
        // DocumentBasedReportConfig.
        Value limit = ( (DocumentBasedReportConfig) super.config )
                .getDocument().getValue( "MaxLines" + suffix );
        if ( ( limit != null ) && !limit.isNull() ) {
            return limit.intValue();
        } else {
            return -1;
        }

    }
    
    /**
     * NaN reads "ReplacementNaN", POSITIVE_INFINITY reads "ReplacementPositiveInfinity" and every
     * other type reads "ReplacementNegativeInfinity"; a missing or null field returns null.
     */
    public Value getReplacementForInvalidValues( Report.InvalidTypes type ) {
        
        String suffix = "";
        if ( type == Report.InvalidTypes.NaN ) {
            suffix = "NaN";
        } else if ( type == Report.InvalidTypes.POSITIVE_INFINITY ) {
            suffix = "PositiveInfinity";
        } else {
            suffix = "NegativeInfinity";
        }
        
        Value replace = ( (DocumentBasedReportConfig) super.config )
                .getDocument().getValue( "Replacement" + suffix );
        if ( ( replace != null ) && !replace.isNull() ) {
            // A configured "Empty" is returned as a byte zero value rather than as the string.
            if ( replace.equals( new Value( "Empty" ) ) ) {
                replace = new Value( (byte) 0 );    // remove value   
            }
            return replace;
        } else {
            return null;
        }
    }
}
