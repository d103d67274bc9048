package com.cyteto.v20.application.friendly;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportMaker;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.util.FilesetView;

import java.io.IOException;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Wrapper for report methods.
 */
public class Reportable {

    private final Finder finder;

    /**
     * Null means no columns were chosen, and the report keeps only its minimal default layout.
     */
    private final String[] columns;

    /**
     * @param finder finder
     */
    public Reportable( Finder finder ) {
        // The cast passes a null array instead of a one-element array holding null.
        this( finder,
            (String[])null );
    }

    /**
     * @param finder query
     * @param columns array of columns
     */
    public Reportable( Finder finder, String... columns ) {
        this.finder = finder;
        this.columns = columns;
    }

    /**
     * Adds a column to the report.
     * 
     * @param column colum (field name in your program language)
     * @return reportable with added column
     */
    public Reportable add( String column ) {
        // A null column becomes a one-element array holding null, which later fails as an unknown
        // field.
        return add( new String[] { column } );
    }

    /**
     * Adds multiple columns to the report.
     * 
     * @param newColumns added columns (field names in your program language)
     * @return reportable with added columns
     */
    public Reportable add( String... newColumns ) {
        // Each call returns a new Reportable, and the columns of this one stay as they are.
        // Example: columns {"a"} plus {"b","c"} gives {"a","b","c"}.
        if ( columns == null ) {
            return new Reportable( finder, newColumns );
        }
        else {
            if ( newColumns == null ) {
                return new Reportable( finder, columns );
            }
            else {
                return new Reportable(
                    finder,
                    ArrayUtils.addAll( columns, newColumns ) );
            }
        }
    }
    
    /**
     * @return a reportable with no columns at all
     */
    public Reportable clear() {
        // Keeps the finder and drops the columns, so the minimal default layout is used again.
        return new Reportable( finder );
    }

    /**
     * Shows the result of the query using the output format
     * {@link OutputFormat#VIEW}.
     * 
     * @param application application
     */
    public void view( Application application ) {
        view( application, OutputFormat.VIEW );
    }

    /**
     * Creates a report and displays the result using the given output format.
     * 
     * @param application application
     * @param outputFormat output format
     */
    public void view( Application application, OutputFormat outputFormat ) {
        // Any failure, including an unknown column name, is shown to the user instead of thrown.
        try {
            ReportResult result = execute( application, outputFormat );
            application.show(  result.getView() );
        }
        catch (Exception ex) {
            application.show( ex );
        }

    }

    private ReportResult execute( Application application, OutputFormat outputFormat )
        throws ParseException, IOException, ApplicationException {
        finder.execute( application );
        // The template decides which fields can be columns, so the finder should return only one
        // document type.
        DocumentTemplate template =
            finder.getTemplate( application );
        StandardReport reportDefinition = new StandardReport(
            application,
            template.getType(),
            template,
            DefaultReport.MINIMAL );
        
        // Columns are looked up by field name in the template and numbered in the order given.
        // Example: {"name","city"} gives column ids "0" and "1".
        if ( J.notEmpty( columns ) ) {
            int pos = 0;
            for ( String column : columns ) {
                DocumentField field  = template.getField( column );
                if ( field == null ) {
                    // Stops at the first unknown field name, before any report is made.
                    throw new BsmRuntimeException( 
                        Phrase.notFound( 
                            column ) );
                }
                reportDefinition.addColumn( 
                    field, 
                    "" + ( pos++ ) );
            }
        }
        
        // The report rows come from a fresh run of the finder's query.
        ReportResult result = ReportMaker
            .createReportResultWithoutApplication(
                application,
                reportDefinition,
                new DocumentList(
                    finder.execute( application ) ),
                outputFormat,
                null );
        return result;
    }

    /**
     * Creates a report using the given output format and shows the resulting
     * files for download.
     * 
     * @param application application
     * @param outputFormat output format
     */
    public void file( Application application, OutputFormat outputFormat ) {
        // The report files are offered for download in a fileset view. Errors are shown, not
        // thrown.
        try {
            ReportResult result = execute( application, outputFormat );
            application.show( 
                new FilesetView( 
                    application, 
                    "Result", 
                    result
                        .getFiles(), 
                "downlaod" ) );
        }
        catch (Exception ex) {
            application.show( ex );
        }

    }

}
