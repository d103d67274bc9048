/*
 * Coordinates report work for one application: running reports, loading stored report definitions,
 * opening the report editor, building report selection views and a reports drop-down menu. The
 * shorter perform overloads wrap the data, fill in the directories and an execution context, and
 * end in the seven-argument perform, which builds a minimal standard report when no definition is
 * given and turns any exception into an error ReportResult instead of throwing. Stored definitions
 * come from the datastore named "Reports", resolved once in the constructor and used by load and,
 * through it, editReport. Static helpers check line limits, designer rights and the output-format
 * collection, and getInstance finds the manager registered as an application component.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.base.StaticAccessKey;
import com.cyteto.v20.action.Action;
import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.GuiLevel;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreContainer;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.DocumentActionKey;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.gui.dropmenu.ActionMenuComponent;
import com.cyteto.v20.gui.dropmenu.ActionMenuEntry;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.report.access.ReportAcl;
import com.cyteto.v20.report.access.ReportFormatKey;
import com.cyteto.v20.report.container.ReportContainer;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.designer.PreviewData;
import com.cyteto.v20.report.impl.ApplicationBasedReportExecutionContext;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.report.selection.ReportSelectionPersister;
import com.cyteto.v20.report.selection.gui.ReportSelectionView;
import com.cyteto.v20.report.selection.impl.DefaultReportSelection;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class ReportManager
        implements ReportAcl, ServerComponent, ApplicationComponent {

    /**
     * Document type under which report definitions are stored; load builds its links with it.
     */
    private final static String REPORT_DOCUMENT_TYPE = "Report";

    private Application application;
    private ReportModule reportModule;
    private ReportSelectionPersister reportSelectionPersister;
    private Datastore datastore;
    private ReportContainer reportContainer;

    /**
     * The reports datastore is looked up once here by the fixed name "Reports"; load later takes
     * the datastore name from this field.
     */
    public ReportManager( Application application,
            ReportModule reportModule,
            ReportSelectionPersister reportSelectionPersister,
            DatastoreContainer datastores,
            ReportContainer reportContainer ) {

        this.application = application;
        this.reportModule = reportModule;
        this.reportSelectionPersister = reportSelectionPersister;
        this.reportContainer = reportContainer;
        datastore = datastores.get( "Reports" );
    }

    public ReportResult perform( CollectionDocument reportData,
            ReportDefinition reportDefinition,
            OutputFormat outputFormat,
            String documentType ) {
        // Wraps the collection in a DocumentList and delegates, so the result follows that
        // overload's directory and context choices.
        return perform( new DocumentList( reportData ), reportDefinition, outputFormat,
                documentType );
    }

    public ReportResult perform( DocumentList reportData,
            ReportDefinition reportDefinition,
            OutputFormat outputFormat,
            String documentType ) {

        // The first returned entry is used as the output directory and the second as the download
        // directory, so the array must hold at least two entries.
        String[] fileNames = application.getDownloadableDirectories(
                "./charts", "$charts", true );
        String outputDirectory = fileNames[ 0 ];
        String downloadDirectory = fileNames[ 1 ];

        // The default context is built from the definition as passed in, which may still be null
        // here; the seven-argument overload builds its substitute only afterwards.
        return perform( reportData, reportDefinition, outputFormat, documentType,
                outputDirectory, downloadDirectory,
                new ApplicationBasedReportExecutionContext( application, reportDefinition ) );
    }

    public ReportResult perform( DocumentList reportData,
            ReportDefinition reportDefinition,
            OutputFormat outputFormat,
            String documentType,
            String outputDirectory,
            String downloadDirectory,
            ReportExecutionContext reportExecutionContext ) {

        // Starts as null but is always replaced, either by the report result or by an error result
        // in the catch block.
        ReportResult result = null;

        try {
            if ( reportDefinition == null ) {
                // With no definition, a minimal standard report is built for documentType,
                // captioned with the localized name of the type and based on its template.
                reportDefinition = new StandardReport( application, Loc.name( documentType )
                        .toString( application ),
                        application.getTemplate( documentType ), DefaultReport.MINIMAL );
            }

            FileUtils.getUrlBase( application );

            // Hands the data, definition, format, directories and context to Report.perform;
            // anything it throws becomes an error result below.
            result = Report.perform( application, reportDefinition,
                    reportData, outputFormat, outputDirectory, downloadDirectory, null, null,
                    reportExecutionContext );

        } catch ( Exception ex ) {
            // Callers test the returned ReportResult for the carried exception rather than
            // catching one themselves.
            result = new ReportResult( application, ex, null );
        }

        return result;
    }

    /**
     * Builds a link to the report document of the given name in the reports datastore, with access
     * control switched on or off by the flag, fetches it and wraps it in a ReportDefinition;
     * access and missing-data failures propagate as the declared exceptions.
     */
    public ReportDefinition load( String name, boolean useAccessControl )
            throws AccessException, DataNotFoundException {

        DocumentLink link = new DocumentLink( datastore.getName(), REPORT_DOCUMENT_TYPE,
                new Value( name ) );
        link.setAccessControl( useAccessControl );
        Document reportDocument = application.getDocument( link );

        // Runs before the definition is built, so the ReportDefinition wraps the updated document.
        ReportUtils.autoUpdate( reportDocument );

        return new ReportDefinition( reportDocument );
    }

    /**
     * Picks a report document and passes it to ReportUtils.showReportForDocument; a null datastore
     * falls back to the application's current datastore, and a named stored report is loaded with
     * access control on.
     */
    public void editReport( PreviewData previewData, OutputFormat previewFormat,
            String reportName,
            String datastore,
            String documentType,
            DefaultReport defaultReportType ) {

        if ( datastore == null )
            datastore = application.getCurrentDatastoreName();

        Document reportDocument;
        // Example: a name such as "Sales" loads the stored report, while a null name or one equal
        // to the localized full or minimal caption goes to the else branch and builds a fresh
        // report of defaultReportType.
        if ( ( reportName != null ) &&
                !J.equal( reportName, DefaultReport.FULL.getCaption( application, true ) ) &&
                !J.equal( reportName, DefaultReport.MINIMAL.getCaption( application, true ) ) ) {

            try {
                ReportDefinition definition = this
                        .load( reportName, true );

                reportDocument = definition.getOriginalDocument();

            } catch ( AccessException ex ) {
                // Missing rights end the method after a message, so no report document is shown.
                application.showMessage( Phrase.noAccessTo( Loc.name( "Report" ) ) );
                return;

            } catch ( Exception ex ) {
                // Report definition could not be loaded
                DocumentTemplate template = application.getTemplate( datastore, documentType );

                // Any other load failure falls back to a minimal standard report for the type, so
                // a document is still shown; here the caption is the raw documentType, not its
                // localized name as in perform.
                ReportDefinition definition = new StandardReport( application, documentType,
                        template, DefaultReport.MINIMAL );
                reportDocument = definition.toDocument( application );
            }

        } else {

            // The template is chosen from the datastore and type together with the preview data.
            DocumentTemplate template = ReportUtils.findTemplate( application,
                    datastore, documentType, previewData );

            ReportDefinition definition = new StandardReport( application, documentType, template,
                    defaultReportType );
            reportDocument = definition.toDocument( application );
        }

        ReportUtils.showReportForDocument( application,
                reportDocument, previewData, previewFormat );
    }

    /**
     * Shows a message on the current view and returns false when the format has a positive line
     * limit and the data exceeds it; getMaxLinesAllowed returns -1 when no limit applies, which
     * always passes. Example: with a limit of 1000, 1001 documents give the message with 1001 and
     * 1000 and return false, while exactly 1000 documents pass.
     */
    public static boolean checkMax( Application application,
            DocumentList data, OutputFormat outputFormat, ReportModule reportModule ) {

        // Check maximum installed
        int max = reportModule.getMaxLinesAllowed( outputFormat );
        if ( ( max > 0 ) && ( data.size() > max ) ) {
            LocalizedString message = new LocalizedString( "Report",
                    "Report has too many lines: $0, Maximum allowed number is $1",
                    data.size(), max );
            application.getCurrentView().showMessage( message.toString( application ) );
            return false;
        }

        return true;
    }

    /**
     * Designer rights are checked with no document type, so only the general DESIGNER key decides;
     * no chart parameters are passed.
     */
    public View createReportSelectionView(
            ReportSelection reportSelection,
            CollectionDocument reportData,
            PreviewData previewData,
            boolean showHeader ) {

        return new ReportSelectionView( application,
                reportSelection,
                new DocumentList( reportData ),
                this, allowReportDesigner( application, null ), reportModule,
                application.getCollectionManager(),
                reportSelectionPersister,
                null, previewData, showHeader );
    }

    public View createReportSelectionView(
            ReportSelection reportSelection,
            CollectionDocument reportData ) {
        return createReportSelectionView( reportSelection, reportData, (PreviewData) null, true );
    }

    public View createReportSelectionView(
            ReportSelection reportSelection,
            CollectionDocument reportData,
            boolean showHeader ) {
        return createReportSelectionView( reportSelection, reportData, (PreviewData) null, showHeader );
    }

    /**
     * Like the preview builder, but passes chart parameters instead of preview data and always
     * shows the header.
     */
    public View createReportSelectionView(
            ReportSelection reportSelection,
            CollectionDocument reportData,
            DocumentBasedChartParameters chartParameters ) {
        return new ReportSelectionView( application,
                reportSelection,
                new DocumentList( reportData ),
                this, allowReportDesigner( application, null ), reportModule,
                application.getCollectionManager(),
                reportSelectionPersister,
                chartParameters, null, true );
    }

    public View createReportSelectionView(
            ReportSelection reportSelection,
            DocumentList reportData ) {
        // Takes the DocumentList as given instead of wrapping a collection; no chart parameters or
        // preview data are passed.
        return new ReportSelectionView( application,
                reportSelection,
                reportData,
                this, allowReportDesigner( application, null ), reportModule,
                application.getCollectionManager(),
                reportSelectionPersister,
                null, null, true );
    }

    /**
     * Uses the first stored selection for the document types in the data,
     * or a default selection if there is none.
     */
    public View createReportSelectionView( CollectionDocument reportData ) {

        Set<String> documentTypes = new HashSet<String>();

        // Collects the distinct document types of all links in the data; null links are skipped.
        for ( int i = 0; i < reportData.getDocumentCount(); i++ ) {
            DocumentLink link = reportData.getDocumentLink( i );
            if ( link != null )
                documentTypes.add( link.getType() );
        }

        // Example: two "Order" links and one "Customer" link give the set {Order, Customer}, and
        // the first selection returned for that set is used.
        List<ReportSelection> selections = reportSelectionPersister
                .findSelections( documentTypes, true, application );
        ReportSelection selection = null;
        if ( selections.size() > 0 ) {
            selection = selections.get( 0 );
        } else {
            selection = new DefaultReportSelection( this, reportData,
                    OutputFormat.DEFAULT );
        }

        return new ReportSelectionView( application,
                selection,
                new DocumentList( reportData ),
                this, allowReportDesigner( application, null ), reportModule,
                application.getCollectionManager(),
                reportSelectionPersister,
                null, null, true );
    }

    /**
     * Without a type only the global DESIGNER key is checked; with a type the type's
     * "ReportDesigner" document action must also be enabled.
     */
    public static boolean allowReportDesigner( Application application,
            String documentType ) {

        if ( documentType == null ) {
            return application.getAcl().enabledOrNull( DESIGNER, true );
        } else {
            return application.getAcl().enabledOrNull( DESIGNER, true ) &&
                    application.getAcl().enabledOrNull(
                            new DocumentActionKey( documentType, "ReportDesigner" ), true );
        }

    }

    /**
     * Returns the output-format collection name for the GUI level, using the suffix "4" below
     * level five, and fills that collection if it is empty. Each candidate is added only when its
     * ReportFormatKey is enabled; some also need GUI level five, an installed module, the
     * "ooreport" property or the "ReportExport" feature. A non-empty collection is returned
     * untouched.
     */
    public static String getOutputFormatsCollectionName( Application application ) {

        String name = "ReportMaker_OutputFormats";
        final GuiLevel guiLevel = application.getGuiLevel();

        if ( !guiLevel.isFive() ) {
            name += "4";
        }

        // The collection is filled in place; once it holds entries later calls skip the whole
        // block.
        ValueList outputFormats = application.getCollectionManager().getCollection( name );
        if ( outputFormats.size() == 0 ) {
            AccessControlList acl = application.getAcl();
            try {
                addIfEnabled( acl, outputFormats, "HTML" );
                addIfEnabled( acl, outputFormats, "VIEW" );
                addIfEnabled( acl, outputFormats, "EDIT" );
                addIfEnabled( acl, outputFormats, "XML" );
                addIfEnabled( acl, outputFormats, "CSV" );
                addIfEnabled( acl, outputFormats, "PDF" );
                addIfEnabled( acl, outputFormats, "RTF" );
                addIfEnabled( acl, outputFormats, "XLS" );
                addIfEnabled( acl, outputFormats, "XLSX" );
                if ( guiLevel.isFive() ) {
                    addIfEnabled( acl, outputFormats, "LIST" );
                    if ( application.hasModule( "Dashboard" ) ) {
                        addIfEnabled( acl, outputFormats, "DASHBOARD" );
                    }
                }
                if ( application.hasModule( "ChartReport" ) ) {
                    addIfEnabled( acl, outputFormats, "CHART" );
                }
                if ( application.hasModule( "Cockpit" ) ) {
                    addIfEnabled( acl, outputFormats, "WATCH" );
                }
                // Example: starting the JVM with -Dooreport=1 adds OPENOFFICE; any other value, or
                // none, leaves it out.
                String ooreport = System.getProperty( "ooreport" );
                if ( !J.isEmpty( ooreport ) && ooreport.equals( "1" ) ) {
                    addIfEnabled( acl, outputFormats, "OPENOFFICE" );
                }

                if ( application.getAccessManager().hasFeature( "ReportExport" ) ) {
                    addIfEnabled( acl, outputFormats, "DATASTORE" );
                }
            } catch ( Exception ex ) {

            }
        }
        return name;
    }

    /**
     * Adds the format name as a Value only when its ReportFormatKey is enabled, passing true to
     * enabledOrNull as the other checks here do.
     */
    private static void addIfEnabled( AccessControlList acl,
            ValueList outputFormats, String format ) {
        if ( acl.enabledOrNull( new ReportFormatKey( format ), true ) ) {
            outputFormats.add( new Value( format ) );
        }
    }

    public LocalizedString getDefaultReportName() {
        return DefaultReport.FULL.getCaption();
    }

    public LocalizedString getMinimalReportName() {
        return DefaultReport.MINIMAL.getCaption();
    }

    /**
     * Does nothing; the datastore resolved in the constructor is kept.
     */
    @Override
    public void reload() {
    }

    public ReportContainer getReportContainer() {
        return reportContainer;
    }

    /**
     * Looks the manager up among the application's components by its class.
     */
    public static ReportManager getInstance( Application application ) {
        return application.getComponentOfType( ReportManager.class );
    }

    /**
     * Builds a "Reports" drop-down for the document links in a collection. Links are reduced to
     * distinct datastore and type keys, and each stored report of each type becomes an entry
     * ordered by localized caption. The menu lists the edit entry first, then the minimal and full
     * default reports when exactly one key was found, then the sorted stored reports.
     */
    public ActionMenuComponent createReportsMenu( ValueList collectionValue, View view,
            Geometry geometry ) {

        Set<String> documentTypes = new HashSet<String>();
        for ( Value value : collectionValue ) {
            // 8: document link value
            if ( value.getType() == 8 ) {
                DocumentLink documentLink = value.documentLinkValue();
                // Example: datastore "Main" and type "Order" give "Main:Order", split again at the
                // first ':' below.
                documentTypes.add( documentLink.getDatastore() + ":" + documentLink.getType() );
            }
        }
        
        // Ordered by localized caption; reports whose captions match keep only the entry put last.
        SortedMap<String, ActionMenuEntry> sorted = new TreeMap<>();

        for ( String datastoreAndType : documentTypes ) {

            String datastore = StringUtils.beforeFirst( datastoreAndType, ':' );
            String documentType = StringUtils.afterFirst( datastoreAndType, ':' );

            // Report names are looked up by type alone, so a type found in two datastores lists
            // its reports under both keys, each with that datastore's icon.
            Collection<String> reportNames = getReportContainer()
                    .getNames( application, documentType );
            for ( String reportName : reportNames ) {
                // Each stored report fires "actionEvent:PerformReport_" plus its name on the view.
                Action action = new ReportAction( reportName,
                        application.getIcon( datastore, documentType ),
                        new LocalizedString( "Report", reportName ), StaticAccessKey.ALL_RIGHTS_KEY, 
                        "actionEvent:PerformReport_" + reportName, view );
                ActionMenuEntry entry = new ActionMenuEntry( reportName, action );
                sorted.put( action.getCaption().toString( application ), entry );
            }
        }

        List<Browseable> actions = new ArrayList<>();

        // The edit entry is added first for any collection, even one without document links.
        Action action = new ReportAction( "ShowReports", "reportdesigner",
                new LocalizedString( "Action", "Edit" ), StaticAccessKey.ALL_RIGHTS_KEY,
                "java:com.cyteto.v20.report.component.ReportsForCollection", view );
        ActionMenuEntry entry = new ActionMenuEntry( "ShowReports", action );
        actions.add( entry );

        // Zero keys or several keys leave the default reports out, since they are built for a
        // single type.
        if ( documentTypes.size() == 1 ) {

            String reportName = DefaultReport.MINIMAL.getCaption( application, true );
            action = new ReportAction( reportName, "printer",
                    new LocalizedString( null, reportName ), StaticAccessKey.ALL_RIGHTS_KEY,
                    "actionEvent:PerformReport_" + reportName, view );
            entry = new ActionMenuEntry( reportName, action );
            actions.add( entry );

            reportName = DefaultReport.FULL.getCaption( application, true );
            action = new ReportAction( reportName, "printer",
                    new LocalizedString( null, reportName ), StaticAccessKey.ALL_RIGHTS_KEY,
                    "actionEvent:PerformReport_" + reportName, view );
            entry = new ActionMenuEntry( reportName, action );
            actions.add( entry );
        }

        // Stored reports follow the fixed entries in caption order.
        actions.addAll( sorted.values() );

        return new ActionMenuComponent( application, view, "Reports",
                new LocalizedString( "System", "Report" ),
                geometry, true, 2, actions );
    }

    /**
     * Menu action that forwards its command to the view it was created for.
     */
    private class ReportAction extends SimpleAction {

        private static final long serialVersionUID = 1L;

        /**
         * Left out of serialization, so a deserialized action holds no view.
         */
        private transient View view;

        public ReportAction( String name, String icon, LocalizedString caption,
                AccessControlKey accessControlKey, String actionCommand, View view ) {
            super( name, icon, caption, accessControlKey, actionCommand );
            this.view = view;
        }

        @Override
        public void perform( Application application ) {
            try {
                application.performViewAction( view, getActionCommand() );

            } catch ( Exception ex ) {
                // Failures are shown to the user in a servlet application and only logged
                // otherwise.
                if ( application instanceof ServletApplication ) {
                    application.show( ex );
                } else {
                    application.log( ex );
                }
            }
        }
    }
}
