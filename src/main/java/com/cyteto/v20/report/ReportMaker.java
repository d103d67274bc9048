/*
 * Builds a view that lists one row per document type found in a given document list. Each row has
 * a dropdown of available reports, a dropdown of output formats, a run button and, when permitted,
 * a designer button. update() lays out the rows and registers one named value collection per type.
 * Button presses come back through actionPerformed, which reads that row's selections from the
 * view's document and either runs the report or opens the ReportManager editor. A chosen name
 * resolves to a stored ReportDefinition or, failing that, to a StandardReport built from the
 * type's template; the period, interval, query and access settings from the setters are copied
 * onto it before the static helpers resolve output directories and call Report.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.DocumentActionKey;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.util.StringToValueAdapter;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.access.ReportAcl;
import com.cyteto.v20.report.container.ReportContainer;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.designer.SimplePreviewData;
import com.cyteto.v20.report.impl.ApplicationBasedReportExecutionContext;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.Fileset;
import com.cyteto.v20.util.RegisteredSet;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Creates reports.
 */
public class ReportMaker extends View implements ExtendedActionListener {

    /**
     * Maps the localized caption of each document type to the type itself; being a TreeMap, it
     * makes update() emit one row per distinct caption in sorted caption order.
     */
    private SortedMap<String, String> documentTypes;
    /**
     * Names of the per-type report collections put into the application's collection manager; its
     * unregister override removes the matching collection from that manager.
     */
    private RegisteredSet<String> collections;
    /**
     * Documents the reports run over; actionPerformed narrows them to one type for the size check
     * and the editor, while createReport passes the whole list on.
     */
    private DocumentList data;
    private String name;
    /**
     * Source of stored report names per document type; assigned in the constructor before update()
     * asks it for names.
     */
    private ReportContainer reportContainer;
    private DateTime start;
    private DateTime end;
    private TimeInterval interval;
    private String queryName;

    /**
     * Uses the collection's "Name" value as the view name and heading text, or an empty string
     * when it has none.
     */
    public ReportMaker( CollectionDocument data ) {
        this( data.getApplication(),
                new DocumentList( data ),
                data.has( "Name" ) ? data.stringValue( "Name" ) : "" );
    }

    public ReportMaker( Application application, DocumentList data, String name ) {
        super( application, new Gui5Ref( ReportMaker.class, name ) );
        this.data = data;
        this.name = name;
        // Registers this view as its own action listener, so the MakeReport_ and EditReport_
        // buttons built in update() arrive in actionPerformed.
        setActionListener( this );
        // Must be assigned before update() runs, because every type row queries it for report
        // names.
        reportContainer = application.getComponentOfType(
                ReportContainer.class );
        update();
    }

    public DateTime getStart() {
        return start;
    }

    public void setStart( DateTime start ) {
        this.start = start;
    }

    public DateTime getEnd() {
        return end;
    }

    public void setEnd( DateTime end ) {
        this.end = end;
    }

    public TimeInterval getInterval() {
        return interval;
    }

    public void setInterval( TimeInterval interval ) {
        this.interval = interval;
    }

    public String getQueryName() {
        return queryName;
    }

    public void setQueryName( String queryName ) {
        this.queryName = queryName;
    }

    /**
     * These query settings, like queryName above, are copied as they stand onto each definition by
     * createReportView and createReport.
     */
    private boolean showQueryName = false;
    private String queryDescription;
    private String showQueryDescription;
    private int queryMaxResults;
    private String queryResultsPerPerson;

    public boolean getShowQueryName() {
        return showQueryName;
    }

    public void setShowQueryName( boolean showQueryName ) {
        this.showQueryName = showQueryName;
    }

    public String getQueryDescription() {
        return queryDescription;
    }

    public void setQueryDescription( String queryDescription ) {
        this.queryDescription = queryDescription;
    }

    public String getShowQueryDescription() {
        return showQueryDescription;
    }

    public void setShowQueryDescription( String showQueryDescription ) {
        this.showQueryDescription = showQueryDescription;
    }

    public int getQueryMaxResults() {
        return queryMaxResults;
    }

    public void setQueryMaxResults( int queryMaxResults ) {
        this.queryMaxResults = queryMaxResults;
    }

    public String getQueryResultsPerPerson() {
        return queryResultsPerPerson;
    }

    public void setQueryResultsPerPerson( String queryResultsPerPerson ) {
        this.queryResultsPerPerson = queryResultsPerPerson;
    }

    /**
     * Defaults to true, so results are stored unless a caller turns it off.
     */
    private boolean queryStoreResults = true;
    /**
     * Boxed so that null means the definition keeps its own setting; only a non-null value is
     * copied onto a definition.
     */
    private Boolean showIdAsLink;

    public boolean getQueryStoreResults() {
        return queryStoreResults;
    }

    public void setQueryStoreResults( boolean queryStoreResults ) {
        this.queryStoreResults = queryStoreResults;
    }

    public Boolean getShowIdAsLink() {
        return showIdAsLink;
    }

    public void setShowIdAsLink( boolean showIdAsLink ) {
        this.showIdAsLink = showIdAsLink;
    }

    /**
     * Defaults to true and is copied onto each definition through setAccessControl, whereas
     * getDefinition always loads the definition itself without access control.
     */
    private boolean useAccessControl = true;
    private String reportSubTitle;

    public boolean useAccessControl() {
        return useAccessControl;
    }

    public void setAccessControl( boolean useAccessControl ) {
        this.useAccessControl = useAccessControl;
    }

    public void setReportSubTitle( String reportSubTitle ) {
        this.reportSubTitle = reportSubTitle;
    }

    /**
     * Rebuilds the whole view: clear() drops earlier components, then a header, a caption row and
     * one row per document type are added, and the view's document receives one Report_ and one
     * OutputFormat_ value per type, which actionPerformed reads later.
     */
    protected void update() {
        clear();
        // Called before the next line, which writes a property on the view's document.
        getDocument();
        document.setProperty( "Documentation", new Value( "kap2/reportmaker.html" ) );
        setComponentSpacing( 2 );
        setCaption( "ReportMaker" );
        // Shaded1 colors the caption row and Shaded2 the header label.
        Color shaded1 = application.getSystemProperty( "Shaded1" ).colorValue();
        Color shaded2 = application.getSystemProperty( "Shaded2" ).colorValue();

        int row = 0;
        // Passing null asks about the designer in general; the answer decides whether the designer
        // caption appears, and each type row asks again for its own type.
        boolean showDesigner = ReportManager.allowReportDesigner(
                application, null );

        // HEADER
        ViewComponent c = addTable( "HEADER", new Geometry( 5, 1, 0, row ) );
        c = addLabel( new Geometry( 1, 1, 0, 0 ), (String)null, "printer_i1_48.gif", "HEADER" );
        // Builds the heading as HTML, e.g. with English captions and twelve documents:
        // "<strong>Reports for: Orders</strong><br>12 Documents".
        c = addLabel( new Geometry( 1, 1, 1, 0 ),
                "<strong>" + application.getCaption( "Report", "Reports for" ) + ": " + name + "</strong>"
                + "<br>" + data.size() + " " + application.getCaption( "Report", "Documents" ), "HEADER" );
        ((LabelComponent)c).setFontSize( 2 );
        c.setBackgroundColor( shaded2 );
        ((LocalizeableComponent)c).setAutoTranslate( false );
        c.setWidth( "100%" );

        // The caption row goes two rows below the header, leaving row 1 empty.
        row += 2;

        c = createViewComponent( (byte) 1, "Label_DocumentType", 0, row, 1, 1 );
        ((LabelComponent)c).setCaption( "DocumentType" );
        c.setBackgroundColor( shaded1 );
        ((LocalizeableComponent)(c)).setAutoTranslate( true );

        c = createViewComponent( (byte) 1, "Label_Report", 1, row, 1, 1 );
        ((LabelComponent)c).setCaption( "Report" );
        c.setBackgroundColor( shaded1 );
        ((LocalizeableComponent)(c)).setAutoTranslate( true );

        c = createViewComponent( (byte) 1, "Label_OutputFormat", 2, row, 1, 1 );
        ((LabelComponent)c).setCaption( "OutputFormat" );
        c.setBackgroundColor( shaded1 );
        ((LocalizeableComponent)(c)).setAutoTranslate( true );

        c = createViewComponent( (byte) 1, "Label_MakeReport", 3, row, 1, 1 );
        ((LabelComponent)c).setCaption( "MakeReport" );
        c.setBackgroundColor( shaded1 );
        ((LocalizeableComponent)(c)).setAutoTranslate( true );

        // The fifth column exists only when the general designer check passed.
        if (showDesigner) {
            c = createViewComponent( (byte) 1, "Label_ReportDesigner", 4, row, 1, 1 );
            ((LabelComponent)c).setCaption( "ReportDesigner" );
            c.setBackgroundColor( shaded1 );
            ((LocalizeableComponent)(c)).setAutoTranslate( true );
        }

        row++;

        // Anonymous set whose unregister removes the named collection from the collection manager,
        // so dropping a name from the set also drops its collection.
        collections = new RegisteredSet< String >() {

            private static final long serialVersionUID = 1L;

            @Override
            public void unregister( Object object ) {
                application.getCollectionManager().remove(
                        (String)object );
            }
        };

        documentTypes = new TreeMap< String, String>();

        // Here document is the loop variable, shadowing the view's document field; two types with
        // the same localized caption collapse into one entry, and the later type wins.
        for (Document document : data) {
            String documentType = document.getDocumentType();
            documentTypes.put( Loc.name( documentType )
                    .toString( application ), documentType );
        }

        // Captions of the built-in reports; they double as report names, so createReport and
        // createReportView compare chosen names against them.
        String defaultReportCaption = DefaultReport.FULL.getCaption( application, true );
        String minimalReportCaption = DefaultReport.MINIMAL.getCaption( application, true );

        for (Iterator< String > d = documentTypes.keySet().iterator();
                d.hasNext();) {
            String documentCaption = d.next();
            String documentType = documentTypes.get( documentCaption );
            ValueList collection = new ValueList( application );
            // Includes this view's toString() so the collection name depends on this instance as
            // well as on the type, e.g. "Reports_<view>_Invoice".
            String collectionName = "Reports_" + this + "_" + documentType;
            application.getCollectionManager().put(
                    collectionName, collection );
            // Recorded so that the collection can later be unregistered from the manager through
            // the set.
            collections.add( collectionName );

            // Add default report:

            if (application.getAcl().enabledOrNull( ReportAcl.DEFAULT_REPORT, true )
                    && application.getAcl().enabledOrNull( new DocumentActionKey( documentType, "DefaultReport" ), true ))
                collection.add( new Value( defaultReportCaption ) );
            // Each dropdown therefore lists the full report first when both ACL checks allow it,
            // then the minimal report, then stored reports in the container's order.
            collection.add( new Value( minimalReportCaption ) ); // ALWAYS add the minimal report
            String firstReportName = null;

            // Now get all reports for the documenttype:

            Collection< String > names = reportContainer.getNames(
                    application,
                    documentType );
            for (Iterator< String > r = names.iterator(); r.hasNext();) {
                String name = r.next();
                collection.add( new Value( name ) );
                // Keeps only the first stored report, which becomes the default selection below.
                if (firstReportName == null)
                    firstReportName = name;
            }

            // Add a line with the documenttype name:

            c = createViewComponent( (byte) 1, "Label_" + documentType, 0, row, 1, 1 );
            ((LabelComponent)c).setCaption( documentType );
            ((LocalizeableComponent)c).setAutoTranslate( true );

            // Add a Dropdown list box with available reports:

            c = createViewComponent( (byte) 3, "Report_" + documentType, 1, row, 1, 1 );
            ((FieldComponent)c).setCollection( collectionName );
            try {
                // Declares the row's report field with the minimal caption; any exception while
                // adding is ignored, so the setValue calls below still decide the selection.
                document.addValue( "Report_" + documentType, new Value( minimalReportCaption ), false );
            }
            catch (Exception ignore) {
            }

            // Preselects the first stored report when the type has one, otherwise the minimal
            // report; for stored reports "A" and "B" the row starts on A.
            if (firstReportName != null) {
                if (collection.contains( new Value( firstReportName ) ))
                    document.setValue( "Report_" + documentType, firstReportName );
                else
                    document.setValue( "Report_" + documentType, minimalReportCaption );
            }
            else
                document.setValue( "Report_" + documentType, minimalReportCaption );

            // Output format:

            c = createViewComponent( (byte) 3, "OutputFormat_" + documentType, 2, row, 1, 1 );
            ((FieldComponent)c).setCollection( ReportManager.getOutputFormatsCollectionName( application ) );
            try {
                // Defaults the row's format to "VIEW"; as above, a failure while adding is
                // ignored.
                document.addValue( "OutputFormat_" + documentType, new Value( "VIEW" ), false );
            }
            catch (Exception ignore) {
            }

            // Run report button:

            c = createViewComponent( (byte) 2, "MakeReport_" + documentType, 3, row, 1, 1 );
            ((ButtonComponent)c).setOnAction( "actionEvent:MakeReport_" + documentType );
            ((LabelComponent)c).setImage( "perform_b1_green_22.gif" );

            // "Edit Report" button:

            if (showDesigner && ReportManager.allowReportDesigner( application, documentType )) {
                c = createViewComponent( (byte) 2, "EditReport_" + documentType, 4, row, 1, 1 );
                ((ButtonComponent)c).setOnAction( "actionEvent:EditReport_" + documentType );
                ((LabelComponent)c).setImage( "reportdesigner_b1_lightgray_22.gif" );
            }

            // Each type takes one row, so after the loop row points just below the last type row.
            row++;
        }

        // Spans all five columns below the type rows.
        c = createViewComponent( (byte) 0, "Label_Filler1", 0, row, 5, 1 );
    }

    /**
     * Handles both row buttons. The type is the command text after the prefix, e.g.
     * "MakeReport_Invoice" yields "Invoice", and that type selects the row's Report_ and
     * OutputFormat_ values.
     */
    @Override
    public void actionPerformed( ActionEvent e )
            throws Exception {
        // Both "MakeReport_" and "EditReport_" prefixes are 11 characters long
        String documentType = e.getActionCommand().substring( 11 );

        String reportName = document.stringValue( "Report_" + documentType );
        String format = document.stringValue( "OutputFormat_" + documentType );

        // Resolved before branching, so the editor also receives the row's chosen format.
        OutputFormat outputFormat = OutputFormat.forName( format );

        if (e.getActionCommand().startsWith( "MakeReport_" )) {
            ReportModule reportModule = (ReportModule)application.getModule( "Report" );

            DocumentList dataOfType = CollectionDocument.getDocumentsOfType( data, application, documentType );
            // checkMax decides, for this type's documents and the chosen format, whether the
            // report may run; only then is createReport called.
            if (ReportManager.checkMax( application, dataOfType, outputFormat, reportModule ))
                createReport( documentType, reportName, outputFormat );
        } else if (e.getActionCommand().startsWith( "EditReport_" )) {
            ReportManager reportManager = application.getComponentOfType( ReportManager.class );
            DocumentList dataOfType = CollectionDocument.getDocumentsOfType( data, application, documentType );
            // Tells the editor which built-in report, if any, the selected name stands for.
            DefaultReport defaultReportType = DefaultReport.getTypeForName( application, reportName );
            reportManager.editReport( new SimplePreviewData( dataOfType ),
                    outputFormat, reportName, null, documentType, defaultReportType );
        }
    }

    /**
     * Lists selectable report names for a type without needing a view. With showDefault the
     * minimal caption comes first and the full caption follows only when both ACL checks pass;
     * stored names follow. For example, two stored reports with the full report allowed give
     * minimal, full, A, B, which is a different order from the dropdowns in update().
     */
    public static ValueList getReportNames( Application application,
            String documentType, boolean showDefault ) {

        ValueList reportNames = new ValueList();

        if (showDefault) {
            reportNames.add( Value.create( DefaultReport.MINIMAL
                    .getCaption( application, true ) ) );

            if (application.getAcl().enabledOrNull( ReportAcl.DEFAULT_REPORT, true )
                    && application.getAcl().enabledOrNull( new DocumentActionKey( documentType, "DefaultReport" ), true ))
                reportNames.add( Value.create( DefaultReport.FULL
                        .getCaption( application, true ) ) );
        }

        ReportContainer reportContainer = application.getComponentOfType(
                ReportContainer.class );

        Collection< String > names = reportContainer.getNames(
                application,
                documentType );

        // Stored names are converted to Values by the adapter and appended after any built-in
        // names.
        reportNames.addAll( names, new StringToValueAdapter() );

        return reportNames;
    }

    /**
     * Sets the value that actionPerformed reads as that type's chosen report.
     */
    public void selectReport( String documentType, String reportName ) {
        document.setValue( "Report_" + documentType, reportName );
    }

    /**
     * Always returns a view: a "No data found" message for a blank name, a message view for each
     * of the three caught exceptions, or otherwise the report's own view.
     */
    public View createReportView( String datastore, String documentType,
            String reportName, String format, DateTime start, DateTime end,
            TimeInterval timeInterval, String reportSubTitle ) {

        if (reportName == null || reportName.trim().length() == 0) {
            return application.createMessageView( new LocalizedString( "System",
                    "No data found" ) );
        }

        // A stored definition with this name takes precedence; a StandardReport is built only when
        // the lookup yields null.
        ReportDefinition definition = getDefinition( reportName );

        if (definition == null) {

            // A null datastore means the application's current datastore.
            if (datastore == null)
                datastore = application.getCurrentDatastoreName();

            if (J.equal( reportName, DefaultReport.FULL
                    .getCaption( application, true ) )) {
                definition = new StandardReport(
                        application,
                        reportName,
                        application.getTemplate( datastore, documentType ),
                        DefaultReport.FULL );
            } else if (J.equal( reportName, DefaultReport.MINIMAL
                    .getCaption( application, true ) )) {
                definition = new StandardReport(
                        application,
                        reportName,
                        application.getTemplate( datastore, documentType ),
                        DefaultReport.MINIMAL );
            } else {
                // Get one of the documents to get the template from
                DocumentTemplate template = ReportUtils.findTemplate(
                        application,
                        datastore,
                        documentType,
                        data );
                // Any other name without a stored definition gives a minimal report titled with
                // the document type, using a template that ReportUtils locates from the data.
                definition = new StandardReport(
                        application,
                        documentType,
                        template,
                        DefaultReport.MINIMAL );
            }
        }

        // Period and interval come from the arguments here, whereas createReport takes them from
        // the view's fields.
        if (start != null) {
            definition.setPeriodStart( start );
        }
        if (end != null) {
            definition.setPeriodEnd( end );
        }
        if (timeInterval != null) {
            definition.setInterval( timeInterval );
        }
        if (getShowIdAsLink() != null) {
            definition.setShowIdAsLink( getShowIdAsLink() );
        }

        // The query fields are copied without any checks, including null strings and a zero result
        // count.
        definition.setQueryName( queryName );
        definition.setShowQueryName( showQueryName );
        definition.setQueryDescription( queryDescription );
        definition.setShowQueryDescription( showQueryDescription );
        definition.setQueryMaxResults( queryMaxResults );
        definition.setQueryResultsPerPerson( queryResultsPerPerson );
        definition.setQueryStoreResults( queryStoreResults );

        definition.setAccessControl( useAccessControl );

        try {

            OutputFormat outputFormat;
            // Five formats are matched by their exact name; any other string goes through
            // Report.outputFormat and OutputFormat.fromLegacy.
            if (format.equals( OutputFormat.OPENOFFICE.getName() ))
                outputFormat = OutputFormat.OPENOFFICE;
            else if (format.equals( OutputFormat.LIST.getName() ))
                outputFormat = OutputFormat.LIST;
            else if (format.equals( OutputFormat.WATCH.getName() ))
                outputFormat = OutputFormat.WATCH;
            else if (format.equals( OutputFormat.DASHBOARD.getName() ))
                outputFormat = OutputFormat.DASHBOARD;
            else if (format.equals( OutputFormat.DATASTORE.getName() ))
                outputFormat = OutputFormat.DATASTORE;
            else
                outputFormat = OutputFormat.fromLegacy( Report.outputFormat( format ) );

            // Delegates to the static overload; the exceptions it declares are turned into message
            // views below.
            return createReportView( application, definition, data, outputFormat, reportSubTitle );
        } catch (ApplicationException ex) {
            return application.createMessageView( ex, "Error creating report" );
        } catch (ParseException ex) {

            // Parse errors get a localized "Syntax error" title instead of the generic report
            // error text.
            return application.createMessageView( ex, new LocalizedString(
                    "Error", "Syntax error" ).toString( application ) );

        } catch (IOException ex) {
            return application.createMessageView( ex, "Error creating report" );
        }
    }

    public ReportDefinition getDefinition( String reportName ) {
        return getDefinition( application, reportName );
    }

    /**
     * Looks up a stored report by name in "Reports"/"Report" with access control switched off. It
     * returns null when the document is missing and also when loading fails, logging only the
     * latter, so callers cannot tell the two cases apart.
     */
    public static ReportDefinition getDefinition( Application application,
            String reportName ) {
        // Get report definition:

        DocumentLink link = new DocumentLink( "Reports", "Report",
                new Value( reportName ) );

        // Load the definition without access control

        link.setAccessControl( false );
        Document reportDocument;
        try {
            reportDocument = application.getDocument( link );
            return new ReportDefinition( reportDocument );
        } catch (DataNotFoundException ex) {
            // No definition found, so do not return anything!
        } catch (Exception ex) {
            application.log( ex );
        }

        return null;
    }

    /**
     * Produces files rather than a view and returns null for a blank name. Unlike createReport, it
     * applies none of the period, interval, query or access settings. A name without a stored
     * definition leads to a three-argument StandardReport titled by the document type.
     */
    public Fileset createReportFileset( String documentType, String reportName,
            String format )
            throws Exception {

        if (reportName == null || reportName.trim().length() == 0) {
            return null;
        }

        ReportDefinition definition = getDefinition( reportName );

        if (definition == null) {
            // Get one of the documents to get the template from
            DocumentTemplate template = ReportUtils.findTemplate(
                    application,
                    application.getCurrentDatastoreName(),
                    documentType,
                    data );

            definition = new StandardReport(
                    application,
                    documentType,
                    template );
        }

        // The report subtitle is passed as null here.
        ReportResult reportResult = createReportResultWithoutApplication(
                application,
                definition,
                data,
                OutputFormat.fromLegacy( Report.outputFormat( format ) ),
                null );
        return reportResult.getFiles();
    }

    /**
     * Runs and shows a report for a row button; a blank name does nothing. When no stored
     * definition exists, the name decides the report: the minimal caption yields the minimal
     * report, and any other name, including the full caption, yields the full report titled by the
     * document type.
     */
    public void createReport( String documentType, String reportName,
            OutputFormat format ) {

        if (reportName == null || reportName.trim().length() == 0) {
            return;
        }

        ReportDefinition definition = getDefinition( reportName );

        if (definition == null) {
            // Get one of the documents to get the template from
            DocumentTemplate template = ReportUtils.findTemplate(
                    application,
                    application.getCurrentDatastoreName(),
                    documentType,
                    data );
            if (J.equal( reportName, DefaultReport.MINIMAL.getCaption( application, true ) ))
                definition = new StandardReport( application, reportName,
                        template, DefaultReport.MINIMAL );
            else
                definition = new StandardReport( application, documentType,
                        template, DefaultReport.FULL );
        }

        // Uses the view's own start, end and interval; null values leave the definition unchanged.
        if (getStart() != null) {
            definition.setPeriodStart( getStart() );
        }
        if (getEnd() != null) {
            definition.setPeriodEnd( getEnd() );
        }
        if (getInterval() != null) {
            definition.setInterval( getInterval() );
        }
        if (getShowIdAsLink() != null) {
            definition.setShowIdAsLink( getShowIdAsLink() );
        }

        definition.setQueryName( queryName );
        definition.setShowQueryName( showQueryName );
        definition.setQueryDescription( queryDescription );
        definition.setShowQueryDescription( showQueryDescription );
        definition.setQueryMaxResults( queryMaxResults );
        definition.setQueryResultsPerPerson( queryResultsPerPerson );
        definition.setQueryStoreResults( queryStoreResults );

        definition.setAccessControl( useAccessControl );

        // Passes this view as host, so formula errors appear on it.
        createReport( application, this, definition, data, format, reportSubTitle );
    }

    /**
     * Shows the result view through application.show. A formula parse error becomes an "Error
     * parsing formula" message, shown on hostView when one is given and otherwise through
     * showMessage; any other exception is handed to application.show.
     */
    @Deprecated
    public static void createReport( Application application, View hostView,
            ReportDefinition definition, DocumentList data, OutputFormat format,
            String reportSubTitle ) {

        try {
            application.show(
                    createReportView( application, definition, data, format,
                            reportSubTitle ) );
        } catch (ParseException ex) {

            String message = application.getCaption( "Report",
                    "Error parsing formula" )
                    + " "
                    + ex.getMessage();

            if (hostView != null) {
                hostView.showError( message );
            } else {
                application.showMessage( message );
            }

        } catch (Exception ex) {
            application.show( ex );
        }
    }

    /**
     * Keeps only the view of the ReportResult produced by the overload below.
     */
    public static View createReportView( Application application,
            ReportDefinition definition, DocumentList data, OutputFormat format,
            String reportSubTitle )
            throws ParseException, ApplicationException, IOException {

        ReportResult reportResult = createReportResultWithoutApplication(
                application,
                definition,
                data,
                format,
                reportSubTitle );

        return reportResult.getView();
    }

    /**
     * Asks the application for the "./charts" download directories; element 0 becomes the output
     * directory and element 1 the download directory, and both go to Report.perform together with
     * an application-based execution context.
     */
    public static ReportResult createReportResultWithoutApplication( Application application,
            ReportDefinition definition, DocumentList data, OutputFormat format,
            String reportSubTitle ) throws ParseException, ApplicationException, IOException {
        String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
        String outputDirectory = fileNames[0];
        String downloadDirectory = fileNames[1];

        ReportExecutionContext reportExecutionContext = new ApplicationBasedReportExecutionContext(application, definition);
        return Report.perform(application, definition, data, format, outputDirectory, downloadDirectory, null, reportSubTitle, reportExecutionContext);
    }

    /**
     * Works without an Application: the caller supplies the directories and the execution context,
     * only element 0 of the array is used, and generate writes the report's files into that
     * directory.
     */
    public static Fileset createReportResultWithoutApplication(
            ReportDefinition definition, DocumentList data,
             OutputFormat format, String[] downloadableDirectories, ReportExecutionContext reportExecutionContext)
    throws ParseException, ApplicationException, IOException {
        String outputDirectory = downloadableDirectories[0];
        // Passes null for the first, fifth and sixth arguments, so no application, directories or
        // subtitle reach the report.
        Report report = Report.createReport(null, definition, data, format, null, null, reportExecutionContext);
        return report.generate(outputDirectory);
    }
}
