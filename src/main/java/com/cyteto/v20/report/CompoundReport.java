/*
 * Combines an ordered list of component reports into one output, written through a single main
 * report: the first non-compound report, found by descending into first components. Generating
 * sets this compound's title and footer on the main report only around generateInit and
 * generateExit, and restores the originals for the component pass in between. The component pass
 * walks the list in order. Nested compounds recurse with the same main report, OpenOffice
 * components receive the shared filename, template and template replacer, and formatting
 * components write into the main report's writer. The print and writer hooks are empty because
 * each component prints itself.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.openoffice.report.OpenOfficeReport;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.data.DataRow;
import com.cyteto.v20.report.data.impl.ExtraRowCell;
import com.cyteto.v20.report.stream.Row;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.TemplateReplacer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CompoundReport extends Report implements Iterable<Report> {

    private static final long serialVersionUID = 1L;
    /**
     * Parallel to pageBreaks: entry i of pageBreaks tells whether component i starts on a new
     * page. add appends to both lists and duplicate copies both, so the two lists stay the same
     * length.
     */
    private List<Report> reports = new ArrayList<Report>();
    private List<Boolean> pageBreaks = new ArrayList<Boolean>();

    /**
     * Read only when add runs, so changing it later does not alter page breaks already recorded.
     * While it is true, every component added gets a page break regardless of newPage.
     */
    private boolean singePagePerReport = false;
    private String title;
    private String filename;
    private String openOfficeTemplate;
    /**
     * Handed from one OpenOffice component to the next during generation: after each generateMain
     * it is replaced by that component's replacer. duplicate does not copy it, so a copy starts
     * with null.
     */
    private TemplateReplacer templateReplacer = null;

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle( String title ) {
        this.title = title;
    }

    public void setFilename( String filename ) {
        this.filename = filename;
    }

    public void setOpenOfficeTemplate( String openOfficeTempalte ) {
        this.openOfficeTemplate = openOfficeTempalte;
    }

    public boolean getSinglePagePerReport() {
        return singePagePerReport;
    }

    public void setSinglePagePerReport( boolean singlePagePerReport ) {
        this.singePagePerReport = singlePagePerReport;
    }


    public CompoundReport( String title ) {

        setTitle( title );

    }


    /**
     * Appends a component and its page-break flag, and disables its chameleon mode. An OpenOffice
     * component whose definition lacks a table name gets one from its 1-based position, read after
     * the append: the third component added becomes 'Tabelle3', and a warning is logged.
     */
    public void add( Report report, boolean newPage ) {
        reports.add( report );
        report.disableChameleon();
        pageBreaks.add( singePagePerReport || newPage );

        if ( report instanceof OpenOfficeReport ) {
            ReportDefinition reportDefinition = report.getDefinition();
            if ( reportDefinition != null && reportDefinition.getOpenOfficeTableName() == null ) {
                String tableName = "Tabelle" + reports.size();
                BSM.getLogger().warn( "OpenOffice-TableName missed in report definition '" + reportDefinition.getName() + "'. Using Standard-TableName: '" + tableName + "'" );
                reportDefinition.setOpenOfficeTableName( tableName );
            }
        }

    }


    /**
     * Builds a new compound with the same title, filename, template and single-page flag. Each
     * component is duplicated through its own duplicate method for the given application and
     * format, and the page-break flags are copied into a new list.
     */
    @Override
    public Report duplicate( Application application, OutputFormat outputFormat ) throws ParseException {
        CompoundReport copy = new CompoundReport( getTitle() );
        copy.setFilename( filename );
        copy.setOpenOfficeTemplate( openOfficeTemplate );
        copy.setSinglePagePerReport( getSinglePagePerReport() );
        
        List<Report> copyReports = new ArrayList<Report>();
        for( Report report : reports ) {
            copyReports.add( report.duplicate( application, outputFormat ) );
        }
        copy.reports = copyReports;
        copy.pageBreaks = new ArrayList<>( pageBreaks );
        
        return copy;
    }


    /**
     * Generates into path via the main report. The compound title and footer are set only for
     * generateInit, so they appear in the opening part. They are then restored, so the main
     * report's own title and footer apply when it is written as a component. The compound footer
     * is set once more for generateExit and restored afterwards. An empty component list makes
     * reports.get(0) throw IndexOutOfBoundsException.
     */
    @Override
    public Fileset generate( String path ) throws ApplicationException, IOException {
        FormatingReport mainReport = getFirstReport();

        Block originalFooter = mainReport.getReportFooter();
        String originalTitle = mainReport.getTitle();

        mainReport.setReportFooter( getReportFooter() );
        mainReport.setTitle( title );
        mainReport.generateInit( path );

        mainReport.setReportFooter( originalFooter );
        mainReport.setTitle( originalTitle );

        // The main report is itself one of the leaf components, so this pass also writes its own
        // content.
        generate( path, mainReport );

        mainReport.setReportFooter( getReportFooter() );
        Fileset result = mainReport.generateExit();
        mainReport.setReportFooter( originalFooter );

        result.setReport( this );
        return result;
    }


    /**
     * Runs the same generation sequence as generate(path), then copies the produced files into
     * exportFolder under fileName, keeping each file's extension from its first dot on. A single
     * file 'x.pdf' with fileName 'Sales' is copied to 'Sales.pdf'. With several files an index is
     * added, so the second file 'y.xlsx' becomes 'Sales 1.xlsx', and entries that are not regular
     * files are skipped. The returned fileset still lists the original files, not the copies.
     */
    public Fileset generate( String path, String exportFolder, String fileName ) throws ApplicationException, IOException {
        FormatingReport mainReport = getFirstReport();

        Block originalFooter = mainReport.getReportFooter();
        String originalTitle = mainReport.getTitle();

        mainReport.setReportFooter( getReportFooter() );
        mainReport.setTitle( title );
        mainReport.generateInit( path );

        mainReport.setReportFooter( originalFooter );
        mainReport.setTitle( originalTitle );

        generate( path, mainReport );

        mainReport.setReportFooter( getReportFooter() );
        Fileset result = mainReport.generateExit();
        mainReport.setReportFooter( originalFooter );

        /* ------------------------------- Rename export file ----------------------------------*/
        if ( result.size() == 1 ) {
            File destFile = new File( exportFolder + "/" + fileName + result.get( 0 ).getName().substring( result.get( 0 ).getName().toString().indexOf( "." ) ) );
            FileUtils.copy( result.get( 0 ), destFile );
        } else {
            for ( int i = 0; i < result.size(); i++ ) {
                File file = result.get( i );
                File destFile = new File( exportFolder + "/" + fileName + " " + i + file.getName().substring( file.getName().indexOf( "." ) ) );
                if ( file.isFile() ) {
                    FileUtils.copy( file, destFile );
                }
            }
        }

        return result;
    }


    /**
     * Walks the components in list order, writing each through mainReport or its shared writer.
     * The first component (i == 0) never opens a page, even if its flag is set; it only gets a
     * space.
     */
    private void generate( String path, FormatingReport mainReport ) throws ApplicationException, IOException {
        for ( int i=0; i<reports.size(); i++ ) {
            Report report = reports.get( i );
            if ( report instanceof CompoundReport ) {
                // Separation before a nested compound is added only when the main report is not an
                // OpenOffice report; the nested compound's own flags then govern its components.
                if ( ! ( mainReport instanceof OpenOfficeReport ) ) {
                    if ( i > 0 && pageBreaks.get( i ) ) {
                        mainReport.openPage();

                    } else {
                        mainReport.insertSpace();
                    }
                }
                ((CompoundReport)report).generate( path, mainReport );

            } else if ( report instanceof OpenOfficeReport ) {
                OpenOfficeReport openOfficeReport = (OpenOfficeReport)report;
                // Compound-level settings override the component's own only when they are set;
                // null fields leave the component's values in place.
                if ( filename != null ) {
                    openOfficeReport.setFilename( filename );
                }
                if ( openOfficeTemplate != null ) {
                    openOfficeReport.setOpenOfficeTemplate( openOfficeTemplate );
                }
                if ( templateReplacer != null ) {
                    openOfficeReport.setTemplateReplacer( templateReplacer );
                }
                openOfficeReport.generateMain();
                // Picked up so the next OpenOffice component continues with the same replacer.
                templateReplacer = openOfficeReport.getTemplateReplacer();

            } else if ( report instanceof FormatingReport ) {
                FormatingReport formatingReport = (FormatingReport)report;
                // With more than one component, the fixed header in the component's definition is
                // switched off.
                if ( reports.size() > 1 ) {
                    formatingReport.getDefinition().setFixHeader( false );
                }
                // Components with no visible columns are skipped entirely, including their page
                // break or space.
                if ( formatingReport.getDefinition().getVisibleColumns() > 0 ) {
                    // The writer is set first, so the header and footer loading, page break, title
                    // and body that follow all go into the main report's output.
                    formatingReport.setWriter( mainReport.getWriter() );
                    formatingReport.loadHeaderFooterBlocks();
                    if ( i > 0 && pageBreaks.get( i ) ) {
                        formatingReport.openPage();
                    } else {
                        formatingReport.insertSpace();
                    }
                    // A title that fails to format is logged, and generation of the body
                    // continues.
                    try {
                        formatingReport.generateTitle( true, false );
                    } catch (FormatterException ex) {
                        application.log( ex );
                    }
                    formatingReport.generateMain();
                    formatingReport.closeDocumentImpl();
                }

            } else {
                throw new RuntimeException( "Reports of type " + report.getClass() + " not supported as components of compound reports" );
            }
        }
    }


    //
    // Alles was mit dem Druck eines einzelnen Reports zu tun hat wird hier übersprungen.
    // Die Compound Report ist dazu a) nicht in der Lage (bisher) und b) gibt es jeweils den Report,
    // der selber das Drucken übernimmt.
    //
    @Override
    protected void printReportHeader() throws IOException {
    }

    @Override
    protected void printReportFooter() throws IOException {
    }

    @Override
    protected void printPageHeader( int page ) throws IOException {
    }

    @Override
    protected void printPageFooter( int page ) throws IOException {
    }

    @Override
    protected void printTableHeader( int page ) throws IOException {
    }

    @Override
    protected void printTableFooter( int page ) throws IOException {
    }

    @Override
    protected void printPageCounter( int page ) throws IOException {
    }

    @Override
    protected void printColumnHeader( int column ) throws IOException {
    }


    @Override
    protected void printLineStart( boolean isHeader, DataRow row ) throws IOException {
    }

    @Override
    protected void printLineEnd( boolean isHeader ) throws IOException {
    }

    @Override
    protected void printIndex( byte id ) throws IOException {
    }

    @Override
    protected void printIndex( String index ) throws IOException {
    }


    /**
     * Returns 0, since nothing is printed here.
     */
    @Override
    protected int printColumn( ReportCell cell, boolean strong, Value rowIndexValue, List<Value> discriminatorValues, byte cellType, boolean isSubTotal, boolean isTotal ) throws IOException {
        return 0;
    }


    /**
     * When a non-empty filename is set, the prefix is that filename passed through
     * purifyFileNameNoUmlauts plus the date string. Otherwise it is the first leaf component's
     * prefix.
     */
    @Override
    protected String getFilePrefix() {
        if ( filename != null && ! filename.isEmpty() ) {
            String prefix = FileUtils.purifyFileNameNoUmlauts( filename );
            prefix += getDateString();
            return prefix;
        }
        return getFirstReport().getFilePrefix();
    }

    @Override
    protected String getFileSuffix() {
        return null;
    }

    @Override
    protected String getFileHeader() {
        return null;
    }

    @Override
    protected String getFileFooter() {
        return null;
    }

    @Override
    protected boolean multiPage() {
        return true;
    }


    @Override
    protected void openWriter() {
    }

    @Override
    protected void closeWriter() {
    }

    @Override
    protected void openDocument() {
    }

    @Override
    protected void closeDocument() {
    }

    @Override
    protected boolean rowWasCreated( Row row, Document source ) {
        return true;
    }

    @Override
    protected void printText( String text ) throws IOException {
    }

    @Override
    protected void printPageBreak() throws IOException {
    }


    /**
     * Descends through first components until it reaches a FormatingReport. Any other first
     * component throws, and an empty list makes get(0) throw IndexOutOfBoundsException.
     */
    private FormatingReport getFirstReport() {
        Report first = reports.get( 0 );

        if ( first instanceof CompoundReport ) {
            return ((CompoundReport)first).getFirstReport();

        } else if ( first instanceof FormatingReport ) {
            return (FormatingReport)first;

        } else {
            throw new RuntimeException( "Only FormatingReport or CompoundReport are allowed as components of CompoundReport." +
                                        " Not allowed: " + first.getClass() );

        }
    }


    /**
     * Iterates the components in the order they were added, over the live list.
     */
    @Override
    public Iterator<Report> iterator() {
        return reports.iterator();
    }

    @Override
    protected void printExtraHeader( ExtraRowCell cell ) throws IOException {
    }

}
