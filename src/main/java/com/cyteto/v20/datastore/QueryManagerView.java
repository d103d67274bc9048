/*
 * Provides the query editor view: it builds a form document that holds the query text and its
 * settings, installs a layout from the QueryManager.rav resource, and routes action commands from
 * buttons and fields to private handlers. A stored IDQLQuery settings document is copied into the
 * form by load, edited there, checked by normalize, and written back by saveQuery. The handlers
 * share currentQueryDocument, the snapshot of query text, name and description taken by
 * setQueryOriginals, and several application collections (IDQLQueries and the QueryManager_*
 * lists) that feed the dropdowns. Those collections are refilled after every load and save.
 * Combined queries are kept free of reference cycles by hasLoop, which runs a topological sort
 * over query names.
 */
package com.cyteto.v20.datastore;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.chart.QueryResult;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.datastore.impl.UserParameter;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.CircleException;
import com.cyteto.v20.document.ClipboardDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentProperties;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.DocumentAcl;
import com.cyteto.v20.document.access.FieldCredentials;
import com.cyteto.v20.document.flag.Flags;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.util.StringToValueAdapter;
import com.cyteto.v20.figures.constants.FigureAvailability;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.UidRef;
import com.cyteto.v20.gui.gui5.views.Gui5StandardView;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.history.HistoryView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.report.DefaultReport;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportMaker;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.collections.Dependency;
import com.cyteto.v20.util.collections.TopologicalSort;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The view registers itself as its own action listener near the end of the constructor, so every
 * actionEvent: string set on a field or button below arrives in actionPerformed.
 */
public class QueryManagerView extends Gui5StandardView
        implements DocumentAcl, ExtendedActionListener, ApplicationComponent, InstantiatingComponent {

    public static final String ICON = "find";
    public static final LocalizeableObject CAPTION = Loc.name( "Search" );
    /**
     * The superclass constructor receives this reference. The parameter pop-up built in
     * showParameters uses its own fresh UidRef instead.
     */
    public static Gui5Ref REF = new Gui5Ref( "idql" );

    /**
     * Holds the application's "IDQLQueries" collection, the list behind the Queries dropdown.
     * refreshIDQLQueries refills this instance, and refreshMultipleQueries copies from it, so it
     * must be assigned before refreshMultipleQueries first runs.
     */
    private ValueList idqlQueries;
    /**
     * The stored query being edited, or null for a new one. load, saveQuery and properties set it,
     * and newQueryForce_Yes clears it. hasAccess reads its access level to gate restricted
     * commands.
     */
    private Document currentQueryDocument;
    private final QueryManager queryManager;
    private final FieldCredentials fieldCredentials;
    /**
     * originalQuery, originalName and originalDescription hold the form's text as it was after the
     * last load or save. newQuery and loadQuery compare the current text with them to decide
     * whether to ask before discarding edits; newQueryForce_Yes resets all three to null.
     */
    private String originalQuery;
    private String originalName;
    private String originalDescription;
    private final IdqlQueryManager idqlQueryManager;


    /**
     * Setup runs in this order: fill the document-type collection, declare every form field with
     * its properties, fill the dependent dropdown collections, install the layout, then hide
     * components according to features, modules, ACL credentials and flags. Finally it registers
     * the listener, redisplays, and shows itself outside Gui5. The visibility steps call get(...)
     * on layout components, so they must follow the RapidView install.
     */
    public QueryManagerView(
            Application application,
            FieldCredentials fieldCredentials,
            IdqlQueryManager idqlQueryManager
    ) {

        super( application, REF );

        this.queryManager = Server.getServer().getQueryManager();
        this.fieldCredentials = fieldCredentials;
        this.idqlQueryManager = idqlQueryManager;

        setIcon( ICON );
        setCaption( CAPTION );
        setShowInTimeline( true );

        refreshIDQLQueries();

        // Both conditions must hold for the Combination table to stay visible: the
        // ReportGeneratorPlus feature and the CombineQueries system property, which defaults to
        // the string "0" when unset.
        boolean combineQueries =
                ( application.getAccessManager().hasFeature( "ReportGeneratorPlus" ) ) &&
                ( Value.toBoolean( System.getProperty( "CombineQueries", "0" ) ) );

        // One system property sets both the width and the drop-down width of the Queries selector;
        // when the property is unset the value 350 is used.
        int querySelectionWidth =
                Value.toInt( System.getProperty( "QueryManager_QuerySelectionWidth", "350" ) );

        // The shared LocalizedDocumentTypes collection is created and registered only if it is
        // missing. It is then cleared and refilled with the caption of each global template of the
        // current datastore, so constructing another view rebuilds it in place.
        ValueList documentTypesCollection =
                application.getCollectionManager().getCollection( "LocalizedDocumentTypes" );
        if ( documentTypesCollection == null ) {
            documentTypesCollection = new ValueList( application );
            application.getCollectionManager().setCollection( "LocalizedDocumentTypes", documentTypesCollection );
        }
        documentTypesCollection.clear();
        for ( DocumentTemplate template: Templates.getGlobalTemplates( application.getCurrentDatastoreName() ) ) {
            String caption;
            caption = application.getCaption( "Document", template.getType() );
            documentTypesCollection.add( Value.create( caption ) );
        }

        boolean hasAdministrativeAccess = application.getUser().getAdministrativeAccess();

        // The backing form document: each addValue below declares a field, and the layout
        // components fetched later with get(...) use these same names.
        Document document = getDocument();

        document.setType( "QueryManagerView" );
        document.addValue( "Queries", new Value( "" ), false );
        document.addValue( "Name", new Value( "" ), false );
        document.setProperty( "Name", "Size", new Value( 241 ) );
        document.setProperty( "Name", "TextRows", new Value( 1 ) );
        document.setProperty( "Name", "TextColumns", new Value( 100 ) );
        document.addValue( "Description", new Value( "" ), false );
        document.setProperty( "Description", "Size", new Value( 1000 ) );
        document.addValue( "Query", new Value( "" ), false );
        document.addValue( "DocumentType1", new Value( "" ), false );
        document.addValue( "FieldName", new Value( "" ), false );
        document.addValue( "ShowMarkedDocuments", new Value( false ), false );
        document.addValue( "ShowDeletedDocuments", new Value( false ), false );
        document.addValue( "DisablePortletReload", new Value( false ), false );
        document.addValue( "LazyQueryEvaluation", new Value( false ), false );
        // LazyQueryEvaluation is shown only to users with administrative access. The matching
        // PropertyTable rows are also hidden further down for everyone else.
        document.setProperty( "LazyQueryEvaluation", "Visible", hasAdministrativeAccess );
        document.addValue( "InternalNames", new Value( false ), false );
        // Changing InternalNames, whether by change or by confirm, sends ChangeLocalization. That
        // handler re-renders the query text between localized captions and internal names to match
        // the new setting.
        document.setProperty(
                "InternalNames", FieldProperty.Visible, hasAdministrativeAccess );
        document.setProperty(
                "InternalNames",
                FieldProperty.OnChange,
                "actionEvent:ChangeLocalization" );
        document.setProperty(
                "InternalNames",
                FieldProperty.OnConfirm,
                "actionEvent:ChangeLocalization" );
        document.setProperty(
                "InternalNames",
                FieldProperty.AutoCommit,
                true );
        document.addValue( "UseAccessControl", new Value( true ), false );
        // The LimitResult caption is set to "LimitQueryResult"; the constructor later copies it
        // onto the LimitQueryResult label when that credential is enabled.
        document.addValue( "LimitResult", new Value( (byte) 1 ), false );
        document.setProperty( "LimitResult", "Caption", new Value( "LimitQueryResult" ) );
        document.addValue( "ClientAccess", new Value( "" ), false );
        document.addValue( "DefaultValues", new Value( "" ), false );
        document.setProperty( "DefaultValues", "Visible", false );
        document.setProperty( "DefaultValues", "Size", new Value( 4000 ) );
        document.addValue( "Report", new Value( "" ), false );
        document.addValue( "Format", new Value( "" ), false );
        document.addValue( "ShowParameters", new Value( false ), false );
        document.setProperty( "ShowParameters", "Caption", new Value(
                Phrase.show( Loc.name( "Query parameters" ).toString( application ) ).toString( application ) ) );
        document.addValue( "ShowFigureParameters", new Value( false ), false );
        document.setProperty( "ShowFigureParameters", "Caption", new Value(
                Phrase.show( Loc.name( "Figure parameters" ).toString( application ) ).toString( application ) ) );
        document.addValue( "ShowQueryName", new Value( false ), false );
        document.addValue( "ShowDescription", new Value( "" ), false );
        document.addValue( "ShowDescInParam", new Value( false ), false );

        // Confirming a name in Queries sends LoadQuery. The names come from the IDQLQueries
        // collection that refreshIDQLQueries keeps current.
        document.setProperty( "Queries", "OnConfirm", new Value( "actionEvent:LoadQuery" ) );
        document.setProperty( "Queries", FieldProperty.Collection, "IDQLQueries" );
        document.setProperty( "Queries", "Width", querySelectionWidth );
        document.setProperty( "Queries", "DropDownWidth", querySelectionWidth );

        // Picking a document type or a field fills the dependent dropdown and may insert text into
        // the query; see confirmDocument and confirmField.
        document.setProperty( "DocumentType1", "OnConfirm", new Value( "actionEvent:ConfirmDocument" ) );
        document.setProperty( "FieldName", "OnConfirm", new Value( "actionEvent:ConfirmField" ) );

        // Start and End both send ConfirmTimespan, which switches ChartPeriod to the fixed period
        // once the typed dates no longer match the selected named period.
        document.addValue( "Start", new Value( (byte) 4 ), false );
        document.setProperty( "Start", "OnConfirm", new Value( "actionEvent:ConfirmTimespan" ) );
        document.setProperty( "Start", "AutoCommit", new Value( true ) );

        document.addValue( "End", new Value( (byte) 4 ), false );
        document.setProperty( "End", "OnConfirm", new Value( "actionEvent:ConfirmTimespan" ) );
        document.setProperty( "End", "AutoCommit", new Value( true ) );

        document.addValue( "Period", new Value( "" ), false );

        // Choosing a ChartPeriod sends ConfirmChartPeriod, which overwrites Start and End with the
        // dates computed for that period.
        document.addValue( "ChartPeriod", new Value( "" ), false );
        document.setProperty( "ChartPeriod", "OnConfirm", new Value( "actionEvent:ConfirmChartPeriod" ) );

        document.addValue( "MaxAge", new Value( (byte) 2 ), false );
        document.setProperty( "MaxAge", "Caption", new Value( "Max figures age" ) );
        document.setProperty( "MaxAge", "Unit", new Value( "h" ) );
        document.setProperty( "MaxAge", "Visible", new Value( false ) );

        // MultipleQueries is a select box over QueryManager_MultipleQueries with only the remove
        // tool enabled. Its entries count as sub-queries in hasLoop.
        document.addValue( "MultipleQueries", new Value( (byte) 7 ), false );
        document.setProperty( "MultipleQueries", "Collection", new Value( "QueryManager_MultipleQueries" ) );
        document.setProperty( "MultipleQueries", "IsSelectBox", new Value( true ) );
        document.setProperty( "MultipleQueries", "DefaultType", new Value( "STRING" ) );
        document.setProperty( "MultipleQueries", "Width", new Value( "500" ) );
        document.setProperty( "MultipleQueries", "DropDownWidth", new Value( "500" ) );
        CollectionField field = new CollectionField( document, "MultipleQueries" );
        field.hideAllTools();
        field.setShowRemove( true );

        // FilterParameter lists query parameters whose field refers to a document type. Confirming
        // one refreshes FilterQuery, whose list holds stored queries of that type.
        document.addValue( "FilterParameter", new Value( (byte)0 ), false );
        document.setProperty( "FilterParameter", "Collection", new Value( "QueryManager_FilterParameters" ) );
        document.setProperty( "FilterParameter", "OnConfirm", new Value( "actionEvent:ConfirmFilterParameter" ) );

        document.addValue( "FilterQuery", new Value( (byte)0 ), false );
        document.setProperty( "FilterQuery", "Collection", new Value( "QueryManager_FilterQueries" ) );


        document.addValue( "MaxResults", (byte) 1 );

        document.addValue( "ResultsPerPerson", (byte) 0 );
        document.setProperty( "ResultsPerPerson", FieldProperty.Collection, "ChartResultsPerPerson" );
        document.setProperty( "ResultsPerPerson", FieldProperty.CaptionsCategory, "ChartResultsPerPerson" );

        // QueryResults is a read-only, disabled list of stored QueryResult documents. load,
        // startSearch, reloadQueryResults and saveQuery fill it.
        document.addValue( "QueryResults", (byte) 7 );
        document.setProperty( "QueryResults", FieldProperty.AllowedDocumentType, "QueryResult" );
        document.setProperty( "QueryResults", FieldProperty.ForceReadOnlyList, true );
        document.setProperty( "QueryResults", FieldProperty.ColumnConfig, "Owner,Format,Created" );
        document.setProperty( "QueryResults", FieldProperty.Width, 500 );
        document.setProperty( "QueryResults", FieldProperty.Enabled, false );

        // Defaults to true. startSearch overwrites it on every run, depending on whether the form
        // still matches the stored query.
        document.addValue( "QueryStoreResults", new Value( true ) );


        // The query text is cleared before the refreshes because refreshFilterParameters and
        // refreshFilterQueries parse it through loadParameters. refreshMultipleQueries copies
        // idqlQueries and then drops the form's own name.
        setQuery("");
        refreshIDQLQueries();
        refreshFilterParameters();
        refreshFilterQueries();
        refreshMultipleQueries();

        // The "gui5" define is passed only when the application runs the Gui5 front end. An
        // IOException while reading the layout is logged and construction carries on.
        try {
            Set<String> defines = new HashSet<>();
            if ( application.gui5() ) {
                defines.add( "gui5" );
            }
            RapidView rapidView = new RapidView( application, this, "QueryManager.rav", defines);
            rapidView.install( this );

        }
        catch ( IOException ex ) {
            application.log( ex );
        }

        // Each toggle caption is the localized Document caption of its section: Query, Report,
        // Combination, Config and Results.
        getTable( "Document" ).setToggleCaption( application.getCaption( "Document", "Query" ) );
        getTable( "ReportTable" ).setToggleCaption( application.getCaption( "Document", "Report" ) );
        getTable( "Combination" ).setToggleCaption( application.getCaption( "Document", "Combination" ) );
        getTable( "PropertyTable" ).setToggleCaption( application.getCaption( "Document", "Config" ) );
        getTable( "Results" ).setToggleCaption( application.getCaption( "Document", "Results" ) );

        if ( !combineQueries ) {
            get( "Combination" ).setVisible( false );
        }

        // The report section needs the Report module and the COLLECTION_REPORTMAKER credential,
        // with true passed as the default to enabledOrNull.
        boolean showReport = ( application.getModule( "Report" ) != null ) &&
                application.getAcl().enabledOrNull( COLLECTION_REPORTMAKER, true );
        if ( !showReport ) {
            // The separator is null-checked because the layout may not contain it, while
            // ReportTable is hidden without a check.
            ViewComponent c = get( "ReportSeparator" );
            if ( c != null ) {
                c.setVisible( false );
            }
            get( "ReportTable" ).setVisible( false );
        }
        else {
            ((FieldComponent)get("Report")).setCollection(
                    "QueryManager_AvailableReports" );
            ((FieldComponent)get("Format")).setCollection(
                    ReportManager.getOutputFormatsCollectionName( application ) );
            ((FieldComponent)get("ShowDescription")).setCollection(
                    "ShowSum" );
            ((FieldComponent)get("ShowDescription")).setCaptionsCategory(
                    "Value.ShowSums" );
            if ( get("Period") != null ) {
                ((FieldComponent)get("Period")).setCollection(
                    "TimeInterval" );
            }
            if ( get("ChartPeriod") != null ) {
                ((FieldComponent)get("ChartPeriod")).setCollection(
                    "ChartPeriods" );
            }
        }


        // Users without administrative access lose both the label and the field rows for
        // LazyQueryEvaluation and InternalNames in PropertyTable.
        if ( !hasAdministrativeAccess ) {
            get( "UseLazyQueryEvaluation", "PropertyTable" ).setVisible( false );
            get( "LazyQueryEvaluation", "PropertyTable" ).setVisible( false );
        }

        if ( !hasAdministrativeAccess ) {
            get( "UseInternalNames", "PropertyTable" ).setVisible( false );
            get( "InternalNames", "PropertyTable" ).setVisible( false );
        }

        ( (LabelComponent) get( "lFigureParameters" ) )
                .setCaption( document.getCaption( "ShowFigureParameters" ) );

        // Each credential check below is made with true as its default. When a check fails, both
        // the label and the field of that option are hidden.
        Credential useAccessControl = new Credential(
                "UseAccessControl", new LocalizedString( "ACL", "UseAccessControl" ) );
        if ( !application.getAcl().enabled( useAccessControl, true ) ) {
            get( "lblUseAccessControl", "PropertyTable" ).setVisible( false );
            get( "UseAccessControl", "PropertyTable" ).setVisible( false );
        }

        Credential limitResultAccess = new Credential(
                "LimitQueryResult", new LocalizedString( "ACL", "LimitQueryResult" ) );
        if ( application.getAcl().enabled( limitResultAccess, true ) ) {
            ( (LabelComponent) get( "LimitQueryResult" ) )
                    .setCaption( document.getCaption( "LimitResult" ) );
        }
        else {
            get( "LimitQueryResult", "PropertyTable" ).setVisible( false );
            get( "LimitResult", "PropertyTable" ).setVisible( false );
        }

        Credential multiClientAccess = new Credential(
                "MultiClientAccess", new LocalizedString( "ACL", "MultiClientAccess" ) );
        if ( !application.getAcl().enabled( multiClientAccess, true ) ) {
            get( "ClientAccessMask", "PropertyTable" ).setVisible( false );
            get( "ClientAccess", "PropertyTable" ).setVisible( false );
        }

        // The rows for marked and deleted documents are shown only when the matching document flag
        // feature is in use.
        if ( !Flags.useBsmFlag() ) {
            get( "lblShowMarkedDocuments", "PropertyTable" ).setVisible( false );
            get( "ShowMarkedDocuments", "PropertyTable" ).setVisible( false );
        }

        if ( !Flags.useDeleteFlag() ) {
            get( "lblShowDeletedDocuments", "PropertyTable" ).setVisible( false );
            get( "ShowDeletedDocuments", "PropertyTable" ).setVisible( false );
        }

        setActionListener( this );
        redisplay();

        // Gui5 applications show views through their own mechanism, so only other applications get
        // an explicit show here.
        if ( !(application instanceof Gui5Application) ) {
            application.show( this );
        }

    }


    /**
     * Commands that hasAccess checks against the current query's access level. Any command not in
     * this list is always allowed.
     */
    private static List<String> restrictedActions = new ArrayList<>();
    static {
        restrictedActions.add( "CopyValue" );
        restrictedActions.add( "CopyField" );
        restrictedActions.add( "CopyDocument" );
        restrictedActions.add( "Properties" );
        restrictedActions.add( "DeleteQuery" );
        restrictedActions.add( "SaveQuery" );
        restrictedActions.add( "Clear" );
        restrictedActions.add( "ReportDesigner" );
        restrictedActions.add( "ShowReports" );
    }

    /**
     * With no current query, the access level is taken as 5. Only levels below 5 restrict
     * anything: Properties then always fails, DeleteQuery needs 4, and the other listed commands
     * need 3. For example, at level 3 SaveQuery passes, but DeleteQuery and Properties are
     * refused. These thresholds match the button visibility set in setAccess.
     */
    private boolean hasAccess( String command, Document query ) {
        byte access = ( query != null )? query.getAccess(): (byte) 5;
        if ( ( access < 5 ) && restrictedActions.contains( command ) ) {
            if ( command.equals( "Properties" ) ) {
                return access >= 5;
            }
            else if ( command.equals( "DeleteQuery" ) ) {
                return access >= 4;
            }
            else {
                return access >= 3;
            }
        }
        else {
            return true;
        }
    }
    

    /**
     * The access check runs before any dispatch, against whatever currentQueryDocument is at that
     * moment. Commands are matched by exact string. The ..._Yes commands carry the same prefixes
     * that newQuery, loadQuery and deleteQuery pass to their confirmation dialogs. Only Error is
     * caught here; exceptions pass to the caller through the throws clause.
     */
    @Override
    public void actionPerformed( ActionEvent e ) throws Exception {

        if ( !hasAccess( e.getActionCommand(), currentQueryDocument ) ) {
            application.showMessage( new LocalizedString( "Access", "Access denied" ) );
            return;
        }

        try {
            if ( e.getActionCommand().equals( "LoadQuery" ) ) {
                loadQuery();
            }
            if ( e.getActionCommand().equals( "LoadQueryForce_Yes" ) ) {
                loadQueryForce_Yes();
            }
            else if ( e.getActionCommand().equals( "SaveQuery" ) ) {
                // The query is saved only after normalize has parsed it, checked it for loops and
                // checked the ClientAccess/Report rule.
                if ( normalize() ) {
                    saveQuery();
                }
            }
            else if ( e.getActionCommand().equals( "DeleteQuery" ) ) {
                deleteQuery();
            }
            else if ( e.getActionCommand().equals( "DeleteQuery_Yes" ) ) {
                deleteQuery_Yes();
            }
            else if ( e.getActionCommand().equals( "Properties" ) ) {
                properties();
            }
            else if ( e.getActionCommand().equals( "History" ) ) {
                history();
            }
            else if ( e.getActionCommand().equals( "ShowParameters" ) ) {
                showParameters();
            }
            else if ( e.getActionCommand().equals( "StartSearch" ) ) {
                startSearch();
            }
            else if ( e.getActionCommand().equals( "PerformBackground" ) ) {
                performBackground();
            }
            else if ( e.getActionCommand().equals( "ReloadQueryResults" ) ) {
                reloadQueryResults();
            }
            else if ( e.getActionCommand().equals( "newQuery" ) ) {
                newQuery();
            }
            else if ( e.getActionCommand().equals( "newQueryForce_Yes" ) ) {
                newQueryForce_Yes();
            }
            else if ( e.getActionCommand().equals( "Clear" ) ) {
                // Clear empties only the query text; the name, description and all other settings
                // keep their values.
                setQuery("");
            }
            else if ( e.getActionCommand().equals( "ConfirmDocument" ) ) {
                confirmDocument();
            }
            else if ( e.getActionCommand().equals( "ConfirmField" ) ) {
                confirmField();
            }
            else if ( e.getActionCommand().equals( "ConfirmChartPeriod" ) ) {
                confirmChartPeriod();
            }
            else if ( e.getActionCommand().equals( "ConfirmTimespan" ) ) {
                confirmTimespan();
            }
            else if ( e.getActionCommand().equals( "CopyDocument" ) ) {
                copyDocument();
            }
            else if ( e.getActionCommand().equals( "CopyField" ) ) {
                copyField();
            }
            else if ( e.getActionCommand().equals( "CopyValue" ) ) {
                copyValue();
            }
            else if ( e.getActionCommand().equals( "ShowReports" ) ) {
                showReports();
                redisplay(); // Report might be longer to fit that in table
            }
            else if ( e.getActionCommand().equals( "ReportDesigner" ) ) {
                editReport();
            }
            else if ( e.getActionCommand().equals( "ToClipboard" ) ) {
                toClipboard();
            }
            else if ( e.getActionCommand().equals( "EditDefaultValues" ) ) {
                // The event source is the parameter pop-up built in showParameters;
                // editDefaultValues closes it before opening the dialog.
                editDefaultValues( (View) e.getSource() );
            }
            else if ( e.getActionCommand().equals( "ReloadFilterParameter" ) ) {
                // Both filter commands redisplay afterwards because they rebuild the
                // FilterParameter and FilterQuery lists.
                reloadFilterParameter();
                redisplay();
            }
            else if ( e.getActionCommand().equals( "ConfirmFilterParameter" ) ) {
                confirmFilterParameter();
                redisplay();
            }
            else if ( e.getActionCommand().equals( "ChangeLocalization" ) ) {
                changeLocalization();
            }
        }
        catch ( Error ex ) {
            show( new BsmException(
                    ex, new LocalizedString( "Error", "Syntax error" ) ) );
        }

    }


    /**
     * Runs after InternalNames has changed, so the current flag describes the new form while the
     * text is still in the old one. The text is therefore parsed with the opposite flag and
     * rendered with the current one. For example, ticking InternalNames makes localized false, so
     * the text is parsed as localized and rewritten with internal names. Text that fails to parse
     * stays as it is.
     */
    private void changeLocalization() throws ParseException {

        try {
            boolean localized = isQueryTextLocalized();
            boolean localizedBefore = !localized;

            String query = getDocument().stringValue( "Query" );
            Query q = QueryManager.parse( query, application, localizedBefore );
            setQuery( q.toIdql( application, localized ) );
        }
        catch ( ParseException e ) {
            // just ignore if the query can not be parsed
        }

    }


    /**
     * A form without an InternalNames value counts as localized. Otherwise the result is the
     * inverse of the checkbox.
     */
    private boolean isQueryTextLocalized() {

        if ( !getDocument().hasValue( "InternalNames" ) ) {
            return true;
        }
        else {
            return !getDocument().booleanValue( "InternalNames" );
        }

    }
    
    
    /**
     * normalize runs first and may rewrite the text or stop the search. Results are stored only
     * when the form still refers to a persisted query under the same name, so a renamed, unsaved
     * copy runs without storing. The results list refreshes only when QueryResult.useLastResults
     * allows it for that stored query.
     */
    private void startSearch() {

        try {

            if ( normalize() ) {

                Document current = getDocument();
                boolean isPersistent = ( currentQueryDocument != null ) &&
                        ( currentQueryDocument.isPersistent() ) &&
                        ( currentQueryDocument.stringValue( "Name" ).equals(
                                current.stringValue( "Name" ) ) );
                current.setValue( "QueryStoreResults", isPersistent );

                boolean localized = isQueryTextLocalized();
                queryManager.startSearch( current, localized );

                if ( ( isPersistent ) &&
                        ( QueryResult.useLastResults( currentQueryDocument ) ) ) {
                    getDocument().setValue( "QueryResults",
                            QueryResult.getLastQueryResults( currentQueryDocument, application ) );
                }
            }

        }
        catch ( ParseException ex ) {
            show( new BsmException( ex, new LocalizedString( "Error", "Syntax error" ) ) );
        }

    }
    

    /**
     * The background action is built from the stored document, not from the form, and is scheduled
     * only when the form still matches a persisted query by name. Otherwise nothing happens and no
     * message appears.
     */
    private void performBackground() {

        if ( normalize() ) {

            boolean isPersistent = ( currentQueryDocument != null ) &&
                    ( currentQueryDocument.isPersistent() ) &&
                    ( currentQueryDocument.stringValue( "Name" ).equals(
                            getDocument().stringValue( "Name" ) ) );

            if ( isPersistent ) {
                QueryBackgroundAction action = new QueryBackgroundAction( currentQueryDocument );
                Server.getServer().getTimedActionManager().addTransientAction( action );

                showMessage( application.getCaption( "System",
                        "Your $0 will be performed in background",
                        Loc.name( "Query" ).toString( application ) ) );
            }
        }
    }    


    /**
     * Writes the form's MaxResults and ResultsPerPerson limits to the stored results of the
     * persisted query, then reloads the list. Unlike the search commands, this does not call
     * normalize.
     */
    private void reloadQueryResults() {

        boolean isPersistent = ( currentQueryDocument != null ) &&
                ( currentQueryDocument.isPersistent() ) &&
                ( currentQueryDocument.stringValue( "Name" ).equals(
                        getDocument().stringValue( "Name" ) ) );

        if ( isPersistent ) {

            Document document = getDocument();
            int maxResults = document.intValue( "MaxResults" );
            String resultsPerPerson = document.stringValue( "ResultsPerPerson" );

            QueryResult.updateMaxResults(
                    currentQueryDocument.createDocumentLink(), maxResults, resultsPerPerson, application );

            document.setValue( "QueryResults",
                    QueryResult.getLastQueryResults( currentQueryDocument, application ) );

        }

    }


    /**
     * When the query text, name and description all still equal the snapshot from the last load or
     * save, the form is cleared at once. Otherwise a yes/no dialog asks first, and its yes answer
     * arrives as newQueryForce_Yes.
     */
    private void newQuery() {

        String currentQuery = getDocument().stringValue( "Query" );
        String currentName = getDocument().stringValue( "Name" );
        String currentDescription = getDocument().stringValue( "Description" );

        try {

            if (
                    ( StringUtils.equal( currentQuery, originalQuery, true, true, false ) ) &&
                    ( StringUtils.equal( currentName, originalName, true, true, false ) ) &&
                    ( StringUtils.equal( currentDescription, originalDescription, true, true, false ) ) ) {
                newQueryForce_Yes();
            }
            else {
                showDialog( new ViewDialog(
                        (byte) 4,
                        application.getCaption( "System", "Discard changes" ) + "?",
                        "actionEvent:newQueryForce_",
                        ViewDialog.yesNoOptions(),
                        ViewDialog.yesNoCaptions( application ) ) );
            }

        }
        catch ( ParseException ex ) {
            show( new BsmException( ex, new LocalizedString( "Error", "Syntax error" ) ) );
        }

    }
    
    
    /**
     * Each field of the form is set to a fresh Value of its own type and marked unchanged.
     * Clearing currentQueryDocument means hasAccess no longer restricts commands and the next save
     * creates a new document.
     */
    public void newQueryForce_Yes() throws ParseException {

        Document currentQuery = getDocument();
        for ( int i = 0; i < currentQuery.size(); i++ ) {
            byte type = currentQuery.getType( i );
            currentQuery.setValue( i, new Value( type ) );
            currentQuery.getValue( i ).setUnchanged();
        }

        originalQuery = null;
        originalName = null;
        originalDescription = null;
        currentQueryDocument = null;

    }


    /**
     * The listener builds one "name=value" line per non-null parameter, in the map's iteration
     * order. For example, a=1, b=null, c=x gives "a=1\nc=x". If every value is null, DefaultValues
     * is set to null. The dialog is closed for any command, not only UserParametersOk.
     */
    private void editDefaultValues(View parameterView ) {

        ExtendedActionListener listener = new ExtendedActionListener() {

            @Override
            public void actionPerformed( ActionEvent actionEvent )
            throws Exception {

                QueryParameterDialog dialog = (QueryParameterDialog) actionEvent.getSource();

                if ( actionEvent.getActionCommand().equals( "UserParametersOk" ) ) {

                    String defaultValues = null;
                    Map<String, Value> parameters = dialog.getQueryParameters();
                    for ( String name: parameters.keySet() ) {

                        Value value = parameters.get( name );
                        if ( !value.isNull() ) {
                            if ( defaultValues == null ) {
                                defaultValues = name + "=" + value;
                            }
                            else {
                                defaultValues = defaultValues + "\n" + name + "=" + value;
                            }
                        }
                    }

                    QueryManagerView.this.getDocument().setValue( "DefaultValues", defaultValues );
                }
                QueryManagerView.this.application.close( dialog );
            }
        };

        Document document = getDocument();

        try {

            // The dialog opens only when the query has user inputs; the calling pop-up is closed
            // first. Any exception, including a parse error, ends the method silently.
            DocumentFinder documentFinder = Query.createFromIDQL( document );
            if ( documentFinder.hasUserInputs2( application.createQueryDefaultInputs() ) ) {

                application.close( parameterView );
                QueryParameterDialog dialog = new QueryParameterDialog(
                        application, documentFinder, true, false,
                        listener, "UserParameters", document );
                application.show( dialog );

            }
            else {
                application.showMessage( Phrase.noneAvailable( Loc.name( "Query parameters" ) ) );
            }

        }
        catch ( Exception e ) {
            // query will not be found if there were syntax errors
            // just ignore that
        }

    }
    
    
    /**
     * After normalize, the query is parsed with the current localization. The output format falls
     * back to VIEW when the Format value is not a known name. Any other failure is shown as the
     * message that the query needs a document type.
     */
    private void editReport() {

        if ( normalize() ) {

            Document document = getDocument();

            try {

                boolean localized = isQueryTextLocalized();
                DocumentFinder query = Query.createFromIDQL( document, localized );
                String reportName = document.stringValue( "Report" );
                ReportManager reportManager =
                        application.getComponentOfType( ReportManager.class );
                DefaultReport defaultReportType = DefaultReport.getTypeForName( application, reportName );
                OutputFormat format = OutputFormat.VIEW;
                try {
                    format = OutputFormat.forName( document.stringValue( "Format" ) );
                }
                catch ( Exception e ) {
                    // then use default format
                }

                reportManager.editReport( new IdqlPreviewData( document ), format, reportName,
                        query.getDatastore(), query.getDocumentType(), defaultReportType );
            }
            catch ( Exception ex ) {
                showError( ex, application.getCaption(
                        "Report", "Document type needed in query" ) );
            }

        }

    }


    /**
     * A blank query returns early, so the previously listed reports stay. Otherwise the query's
     * document type picks the reports; a parse failure is only logged.
     */
    private void showReports() {

        Document document = getDocument();

        String queryString = document.stringValue( "Query" );
        if ( queryString == null || queryString.trim().length() == 0 ) {
            return;
        }

        try {
            boolean localized = isQueryTextLocalized();
            DocumentFinder documentFinder = Query.createFromIDQL( document, localized );
            showReports( documentFinder.getType() );
        }
        catch ( Exception ex ) {
            application.log( ex );
        }

    }
    
    
    /**
     * Registers a new list under QueryManager_AvailableReports instead of refilling the old one,
     * as the other refresh methods do.
     */
    private void showReports( String documentType ) {

        ValueList reportNames = ReportMaker.getReportNames( application, documentType, true );
        application.getCollectionManager().setCollection(
                "QueryManager_AvailableReports", reportNames );

    }

    
    /**
     * Rebuilds the filter-query list for the selected parameter. A FilterQuery that is no longer
     * in that list is reset to an empty value.
     */
    private void confirmFilterParameter() {

        ValueList filterQueries = refreshFilterQueries();
        String filterQuery = getDocument().stringValue( "FilterQuery" );
        if ( ( filterQuery != null ) && ( !filterQueries.contains( new Value( filterQuery ) ) ) ) {
            getDocument().setValue( "FilterQuery", new Value( (byte) 0 ) );
        }

    }
    
    
    /**
     * Keeps the current FilterParameter if it is still offered. If not, a single remaining
     * candidate is selected automatically and confirmed; with zero or several candidates, both
     * filter fields are cleared. Example: only Customer remains, so Customer is selected. The
     * lists are refreshed again at the end.
     */
    private void reloadFilterParameter() {
        
        ValueList parameters = refreshFilterParameters();
        
        Value filterParameter = getDocument().getValue( "FilterParameter" );
        if ( filterParameter.isNull() || ( !parameters.contains( filterParameter ) ) ) {
            if ( parameters.size() == 1 ) {
                getDocument().setValue( "FilterParameter", parameters.get( 0 ) );
                confirmFilterParameter();
            }
            else {
                getDocument().setValue( "FilterParameter", new Value( (byte) 0 ) );
                getDocument().setValue( "FilterQuery", new Value( (byte) 0 ) );
            }
        }
        
        refreshFilterQueries();
        refreshMultipleQueries();
        
    }
    
    
    /**
     * Returns parameter name mapped to allowed document type, for user parameters whose field has
     * default type 8 and type 7 or 8. Script queries and forms without query text give an empty
     * map. A parse error is logged and the entries gathered so far are returned. HashMap order is
     * arbitrary, so callers sort.
     */
    private Map<String, String> loadParameters() {

        Map<String, String> parameters = new HashMap<String, String>();

        if ( !getDocument().hasValue( "Query" ) ||
                ( getDocument().getValue( "Query" ).isNull() ) ) {
            return parameters; // no query text in document
        }

        try {

            if ( !QueryManager.isScript( getDocument() ) ) {
                boolean localized = isQueryTextLocalized();
                Query query = QueryManager.parse( getDocument().stringValue( "Query" ), application, localized );
                Map<String, DocumentField> fields =
                        QueryParameterDialog.getFields( query, application );
                for ( UserParameter parameter: query.getUserParameters() ) {

                    DocumentField field = fields.get( parameter.name );
                    if ( field != null && field.getDefaultType() == 8 &&
                            ( field.getType() == 7 || field.getType() == 8 ) ) {
                        parameters.put( parameter.name, field.getAllowedDocumentType() );
                    }
                }
            }

        }
        catch ( ParseException ignored ) {
            // ignore since the query given will be shown in form
            // and syntax errors will be revealed when the user
            // tries to execute the query
            application.log( ignored );
        }

        return parameters;

    }
    
    
    /**
     * Refills the shared collection in place, so anything already bound to it sees the new names.
     * The list is sorted.
     */
    private void refreshIDQLQueries() {

        idqlQueries =
                application.getCollectionManager().getCollection( "IDQLQueries" );
        idqlQueries.clear();
        idqlQueries.addAll(
                idqlQueryManager.getNames( true, true ),
                new StringToValueAdapter() );
        idqlQueries.sort();

    }
    
    
    /**
     * Returns the same collection instance it refills: the sorted names of the parameters found by
     * loadParameters.
     */
    private ValueList refreshFilterParameters() {

        ValueList parameters =
                application.getCollectionManager().getCollection( "QueryManager_FilterParameters" );
        parameters.clear();
        for ( String name: loadParameters().keySet() ) {
            parameters.add( name );
        }
        parameters.sort();
        return parameters;

    }


    /**
     * The document type comes from the parameter named in FilterParameter. If the stored query is
     * a script, it is taken from Query.createFromIDQL instead, and any failure there is only
     * logged. Without a type, the list stays empty. The current query's own name is removed so
     * that it cannot filter itself.
     */
    private ValueList refreshFilterQueries() {

        ValueList filterQueries =
                application.getCollectionManager().getCollection( "QueryManager_FilterQueries" );
        filterQueries.clear();

        String filterParameter = getDocument().stringValue( "FilterParameter" );
        String documentType = null;
        if ( filterParameter != null ) {
            for ( Map.Entry<String, String> entry: loadParameters().entrySet() ) {
                if ( entry.getKey().equals( filterParameter ) ) {
                    documentType = entry.getValue();
                }
            }
        }

        if ( ( currentQueryDocument != null ) &&
             ( QueryManager.isScript( currentQueryDocument ) ) ) {
            try {
                boolean localized = isQueryTextLocalized();
                DocumentFinder documentFinder = Query.createFromIDQL( document, localized );
                documentType = documentFinder.getDocumentType();
            } catch ( Exception ex ) {
                application.log( ex );
            }
        }

        if ( documentType != null ) {
            filterQueries.addAll(
                    idqlQueryManager.getNames( true, documentType, true, false ),
                    new StringToValueAdapter() );
            if ( currentQueryDocument != null ) {
                filterQueries.remove( new Value( currentQueryDocument.stringValue( "Name" ) ) );
            }
            filterQueries.sort();
        }

        return filterQueries;

    }

    
    private void refreshMultipleQueries() {

        ValueList multipleQueries =
                application.getCollectionManager().getCollection( "QueryManager_MultipleQueries" );
        multipleQueries.clear();
        // Starts from every stored query name in idqlQueries; the form's own name is removed next.
        multipleQueries.addAll( idqlQueries );

        // prevent selecting the query itself -> else loop
        Document idql = getDocument();
        if ( idql.hasValue( "Name" ) ) {
            String name = idql.stringValue( "Name" );
            if ( name != null ) {
                multipleQueries.remove( new Value( name ) );
            }
        }

    }


    /**
     * Records name to sub-query names in the shared map, then sorts all names recorded so far; a
     * CircleException means a cycle. It then recurses into each stored sub-query. Example: A has
     * FilterQuery B and B lists A in MultipleQueries; the map grows to {A:[B], B:[A]} and the sort
     * fails, so the result is true. A document without a name returns false without any check.
     */
    private boolean hasLoop( Document idql, Map<String, List<String>> queries ) {

        String name = idql.stringValue( "Name" );
        if ( name != null ) {

            List<String> subQueries = getSubQueries( idql );
            queries.put( name, subQueries );
            try {
                TopologicalSort.sort( queries.keySet(), new QueryDependency( queries ) );
            }
            catch ( CircleException ex ) {
                return true;
            }
            for ( String subQueryName : subQueries ) {
                // A sub-query name with no stored document is skipped, so references to missing
                // queries do not count as loops.
                final Document subQuery = QueryManager.getIdqlQueryDocument( application, subQueryName );
                if ( subQuery != null && hasLoop( subQuery, queries ) ) {
                    return true;
                }
            }

        }

        return false;

    }

    /**
     * Collects the FilterQuery name and every MultipleQueries entry, in that order, keeping
     * duplicates.
     */
    private List<String> getSubQueries( Document idql ) {

        List<String> subQueries = new ArrayList<>();
        String filterQueryName = idql.stringValue( "FilterQuery" );
        if ( filterQueryName != null ) {
            subQueries.add( filterQueryName );
        }
        ValueList multipleQueryNames = idql.collectionValue( "MultipleQueries" );
        if ( multipleQueryNames != null ) {
            for ( Value value : multipleQueryNames ) {
                String multipleQueryName = value.stringValue();
                subQueries.add( multipleQueryName );
            }
        }
        return subQueries;

    }


    /**
     * If the query text equals the snapshot, the selected query loads at once. Otherwise every
     * field from index 1 onward is compared with an empty value of its type, so the first field is
     * never checked. Any non-empty field opens the discard dialog, whose yes answer arrives as
     * LoadQueryForce_Yes. Example: typed text plus a new selection in Queries brings up the
     * dialog.
     */
    private void loadQuery() {

        String currentQuery = getDocument().stringValue( "Query" );
        Document currentUsedQuery = getDocument();

        // check if there is something filled in
        boolean allIsNull = true;
        if ( StringUtils.equal( currentQuery, originalQuery, true, true, false ) ) {
            loadQueryForce_Yes();
        }
        else {
            for ( int i = 1; i < currentUsedQuery.size(); i++ ) {
                if ( !currentUsedQuery.getValue( i ).equals(
                        new Value( currentUsedQuery.getType( i ) ) ) ) {
                    allIsNull = false;
                }
            }

            if ( !allIsNull ) {
                showDialog( new ViewDialog(
                    (byte) 4,
                    application.getCaption( "System", "Discard changes" ) + "?",
                    "actionEvent:LoadQueryForce_",
                    ViewDialog.yesNoOptions(),
                    ViewDialog.yesNoCaptions( application ) ) );
            }
            else {
                loadQueryForce_Yes();
            }
        }

    }

    /**
     * A blank selection does nothing. A name with no stored document passes null to load, which
     * then only clears currentQueryDocument and InternalNames.
     */
    private void loadQueryForce_Yes() {

        String queryName = getDocument().stringValue( "Queries" );
        if ( queryName != null && queryName.trim().length() > 0 ) {
            Document document = QueryManager.getIdqlQueryDocument( application, queryName );
            load( document );
        }

    }
    
    
    public void load( Document newQueryDocument ) {

        // Assigned before the access check, so the document stays current, and decides hasAccess,
        // even when opening it is refused below.
        currentQueryDocument = newQueryDocument;
        Document document = getDocument();
        document.set( "InternalNames", false ); // Query is normally loaded in localized form, not IDs.

        if ( currentQueryDocument != null ) {

            // access prevent
            if ( currentQueryDocument.getAccess() < 2 ) {
                showError( new LocalizedString(
                        "Error", "Insufficient rights to open the document" ) );
                return;
            }
            document.setValue( "Name", currentQueryDocument.getValue( "Name" ) );
            document.setValue( "Description", currentQueryDocument.getValue( "Description" ) );
            document.setValue( "ShowMarkedDocuments", currentQueryDocument.getValue( "ShowMarkedDocuments" ) );
            document.setValue( "ShowDeletedDocuments", currentQueryDocument.getValue( "ShowDeletedDocuments" ) );
            document.setValue( "DisablePortletReload", currentQueryDocument.getValue( "DisablePortletReload" ) );
            document.setValue( "LazyQueryEvaluation", currentQueryDocument.getValue( "LazyQueryEvaluation" ) );
            document.setValue( "DefaultValues", currentQueryDocument.getValue( "DefaultValues" ) );
            document.setValue( "MultipleQueries", currentQueryDocument.getValue( "MultipleQueries" ) );
            document.setValue( "FilterParameter", currentQueryDocument.getValue( "FilterParameter" ) );
            document.setValue( "FilterQuery", currentQueryDocument.getValue( "FilterQuery" ) );
            document.setValue( "Report", currentQueryDocument.getValue( "Report" ) );
            document.setValue( "Format", currentQueryDocument.getValue( "Format" ) );
            document.setValue( "ShowParameters", currentQueryDocument.getValue( "ShowParameters" ) );
            document.setValue( "ShowFigureParameters", currentQueryDocument.getValue( "ShowFigureParameters" ) );
            document.setValue( "ShowQueryName", currentQueryDocument.getValue( "ShowQueryName" ) );
            document.setValue( "ShowDescription", currentQueryDocument.getValue( "ShowDescription" ) );
            document.setValue( "ShowDescInParam", currentQueryDocument.getValue( "ShowDescInParam" ) );
            document.setValue( "ClientAccess", currentQueryDocument.getValue( "ClientAccess" ) );
            document.setValue( "Start", currentQueryDocument.getValue( "Start" ) );
            document.setValue( "End", currentQueryDocument.getValue( "End" ) );
            document.setValue( "Period", currentQueryDocument.getValue( "Period" ) );
            document.setValue( "ChartPeriod", currentQueryDocument.getValue( "ChartPeriod" ) );
            document.setValue( "MaxAge", currentQueryDocument.getValue( "MaxAge" ) );
            // A stored query without a UseAccessControl value opens with access control switched
            // on.
            Value useAccessControl = currentQueryDocument.getValue( "UseAccessControl" );
            document.setValue( "UseAccessControl", 
                    ( useAccessControl.isNull() )? new Value( true ): useAccessControl );
            document.setValue( "MaxResults", currentQueryDocument.intValue( "MaxResults" ) );
            document.setValue( "ResultsPerPerson", currentQueryDocument.stringValue( "ResultsPerPerson" ) );
            document.setValue( "QueryResults", QueryResult.getLastQueryResults( currentQueryDocument, application ) );
            document.setValue( "QueryStoreResults", true );

            String queryText = currentQueryDocument.stringValue( "Query" );

            // Non-script queries flagged International are stored with internal names. They are
            // parsed with localized false, used to preset the type dropdown, and rendered back in
            // localized form, which matches the InternalNames=false set above. On a parse error
            // the raw stored text is shown. Text without the flag is shown as stored.
            if ( !QueryManager.isScript( currentQueryDocument ) ) {
                if ( currentQueryDocument.booleanValue( "International" ) ) {
                    try {
                        Query query = QueryManager.parse( queryText, application, false );
                        presetDropdowns( query );
                        queryText = query.toIdql( application );
                    } catch ( ParseException ex ) {
                        show( new BsmException( ex ) );
                    }
                }
            }
            this.setQuery( queryText );
            // The snapshot is taken after setQuery, so the baseline for detecting edits is the
            // text the user actually sees.
            setQueryOriginals();

            showReports();
            setAccess( currentQueryDocument.getAccess() );
            // FilterParameter was copied in above, so refreshFilterQueries can resolve its
            // document type.
            refreshFilterParameters();
            refreshFilterQueries();
            refreshMultipleQueries();
            redisplay();

        }

    }


    /**
     * Acts only when the query names exactly one document type. confirmDocument may append text to
     * an empty query, but in both callers the setQuery that follows overwrites it.
     */
    private void presetDropdowns(Query query) {

        if (query.getDocumentTypes().size() == 1) {
            String newType = query.getDocumentType();
            getDocument().setValue( "DocumentType1", Loc.name( newType ).toString(application) );
            confirmDocument();
        }
    }

    
    /**
     * Does nothing under Gui5. Otherwise it sets button visibility with the same thresholds as
     * hasAccess: 3 for copy, report, clear and save, 4 for delete, 5 for properties. CopyValue is
     * touched only when the form has a Value field.
     */
    private void setAccess( byte access ) {

        if ( application.gui5() ) {
            return;
        }

        Document document = getDocument();

        if ( document.has( "Value" ) ) {
            get( "CopyValue" ).setVisible(
                access >= 3 );
        }
        get( "CopyDocument" ).setVisible(
            access >= 3 );
        get( "CopyField" ).setVisible(
            access >= 3 );

        get( "ShowReports" ).setVisible(
            access >= 3 );
        get( "ReportDesigner" ).setVisible(
            access >= 3 );

        get( "Clear" ).setVisible(
            access >= 3 );

        get( "Save" ).setVisible(
            access >= 3 );
        get( "Delete" ).setVisible(
            access >= 4 );

        get( "Properties" ).setVisible(
            access >= 5 );

        get( "LookupTable" ).setVisible(
            access >= 3 );

    }
    
    
    /**
     * Every change to the query text in this class goes through this method.
     */
    private void setQuery( String query ) {

        getDocument().setValue( "Query", query );

    }


    /**
     * Snapshot that newQuery and loadQuery use to tell whether the user has edited the text since
     * the last load or save.
     */
    private void setQueryOriginals() {

        originalQuery = getDocument().stringValue( "Query" );
        originalName  = getDocument().stringValue( "Name" );
        originalDescription  = getDocument().stringValue( "Description" );

    }
    
    
    /**
     * The loop check comes first, then an empty name gives an error dialog. A changed name, or no
     * current query, starts a fresh IDQLQuery settings document; any access rights of the previous
     * one are copied over and the previous one is left untouched. Optional fields are written only
     * if the template has them, and some log when absent. The snapshot at the end is retaken on
     * every path, including failures.
     */
    private void saveQuery() {

        Document document = getDocument();
        Value queryName = document.getValue( "Name" );


        if ( hasLoop( document, new HashMap<String, List<String>>() ) ) {
            showError( new LocalizedString( "Query", "Loop detected in combined query" ) );
        }
        else if ( !queryName.isNull() ) {


            Value maxResults = document.getValue( "MaxResults" );
            Value resultsPerPerson = document.getValue( "ResultsPerPerson" );

            IndividualAccessRights rights = null;
            if ( currentQueryDocument != null ) {
                rights = currentQueryDocument.getAccessRights();
            }

            // Value.equals decides a rename, so even an unnamed document created by properties
            // counts as different and leads to a new document.
            if ( ( currentQueryDocument == null ) ||
                ( !currentQueryDocument.getValue( "Name" ).equals( queryName ) ) ) {
                currentQueryDocument = application.create( "Settings", "IDQLQuery" );
                if ( rights != null ) {
                    currentQueryDocument.setAccessRights( rights );
                }
            }

            currentQueryDocument.setValue( "Name", queryName );
            currentQueryDocument.setValue( "Report", document.getValue( "Report" ) );
            currentQueryDocument.setValue( "Format", document.getValue( "Format" ) );
            if ( currentQueryDocument.hasValue( "ShowParameters" ) ) {
                currentQueryDocument.setValue( "ShowParameters", document.getValue( "ShowParameters" ) );
            }
            else {
                application.log( "Could not find field 'ShowParameters' in IDQLQuery_.xml." );
            }
            if ( currentQueryDocument.hasValue( "ShowFigureParameters" ) ) {
                currentQueryDocument.setValue( "ShowFigureParameters", document.getValue( "ShowFigureParameters" ) );
            }
            else {
                application.log( "Could not find field 'ShowFigureParameters' in IDQLQuery_.xml." );
            }
            if ( currentQueryDocument.hasValue( "ShowQueryName" ) ) {
                currentQueryDocument.setValue( "ShowQueryName", document.getValue( "ShowQueryName" ) );
            }
            else {
                application.log( "Could not find field 'ShowQueryName' in IDQLQuery_.xml." );
            }
            if ( currentQueryDocument.hasValue( "ShowMarkedDocuments" ) ) {
                currentQueryDocument.setValue( "ShowMarkedDocuments", document.getValue( "ShowMarkedDocuments" ) );
            }
            else {
                application.log( "Could not find field 'ShowMarkedDocuments' in IDQLQuery_.xml." );
            }
            if ( currentQueryDocument.hasValue( "ShowDeletedDocuments" ) ) {
                currentQueryDocument.setValue( "ShowDeletedDocuments", document.getValue( "ShowDeletedDocuments" ) );
            }
            if ( currentQueryDocument.hasValue( "DisablePortletReload" ) ) {
                currentQueryDocument.setValue( "DisablePortletReload", document.getValue( "DisablePortletReload" ) );
            }
            if ( currentQueryDocument.hasValue( "LazyQueryEvaluation" ) ) {
                currentQueryDocument.setValue( "LazyQueryEvaluation",
                        document.getValue( "LazyQueryEvaluation" ) );
            }
            else {
                application.log( "Could not find field 'LazyQueryEvaluation' in IDQLQuery_.xml." );
            }
            if ( currentQueryDocument.hasValue( "UseAccessControl" ) ) {
                currentQueryDocument.setValue( "UseAccessControl", document.getValue( "UseAccessControl" ) );
            }
            if ( currentQueryDocument.hasValue( "DefaultValues" ) ) {
                currentQueryDocument.setValue( "DefaultValues", document.getValue( "DefaultValues" ) );
            }
            else {
                application.log( "Could not find field 'DefaultValues' in IDQLQuery_.xml." );
            }
            if ( currentQueryDocument.hasValue( "Description" ) ) {
                currentQueryDocument.setValue( "Description", document.getValue( "Description" ) );
            }
            else {
                application.log( "Could not find field 'Description' in IDQLQuery_.xml" );
            }
            if ( currentQueryDocument.hasValue( "ShowDescription" ) ) {
                currentQueryDocument.setValue( "ShowDescription", document.getValue( "ShowDescription" ) );
            }
            else {
                application.log( "Could not find field 'ShowDescription' in IDQLQuery_.xml" );
            }
            if ( currentQueryDocument.hasValue( "ShowDescInParam" ) ) {
                currentQueryDocument.setValue( "ShowDescInParam", document.getValue( "ShowDescInParam" ) );
            }
            if ( currentQueryDocument.hasValue( "MultipleQueries" ) ) {
                currentQueryDocument.setValue( "MultipleQueries", document.getValue( "MultipleQueries" ) );
            }
            if ( currentQueryDocument.hasValue( "FilterParameter" ) ) {
                currentQueryDocument.setValue( "FilterParameter", document.getValue( "FilterParameter" ) );
            }
            if ( currentQueryDocument.hasValue( "FilterQuery" ) ) {
                currentQueryDocument.setValue( "FilterQuery", document.getValue( "FilterQuery" ) );
            }
            if ( currentQueryDocument.hasValue( "ClientAccess" ) ) {
                currentQueryDocument.setValue( "ClientAccess", document.getValue( "ClientAccess" ) );
            }

            if ( currentQueryDocument.hasValue( "MaxResults" ) ) {
                currentQueryDocument.setValue( "MaxResults", maxResults );
            }
            if ( currentQueryDocument.hasValue( "ResultsPerPerson" ) ) {
                currentQueryDocument.setValue( "ResultsPerPerson", resultsPerPerson );
            }

            // These period fields are written without a hasValue check, unlike the optional fields
            // above.
            currentQueryDocument.setValue( "Start", document.getValue( "Start" ) );
            currentQueryDocument.setValue( "End", document.getValue( "End" ) );
            currentQueryDocument.setValue( "Period", document.getValue( "Period" ) );
            currentQueryDocument.setValue( "ChartPeriod", document.getValue( "ChartPeriod" ) );
            currentQueryDocument.setValue( "MaxAge", document.getValue( "MaxAge" ) );

            String queryText = document.stringValue( "Query" );
            try {
                // The raw text is set first, so isScript on the stored document sees the new text.
                // A parse failure stops the save and is shown, while the unsaved document keeps
                // the raw text.
                currentQueryDocument.setValue( "Query", queryText );

                // non-script queries are stored in their internal (non-localized) form
                if ( !QueryManager.isScript( currentQueryDocument ) ) {
                    boolean localized = isQueryTextLocalized();
                    Query query = QueryManager.parse( queryText, application, localized );
                    queryText = query.toIdql();
                    currentQueryDocument.setValue( "Query", queryText );
                }

                try {
                    // The flag tells load that the stored text uses internal names and must be
                    // converted back to localized form.
                    currentQueryDocument.setValue( "International", true );

                    currentQueryDocument.save( true );

                    // The timestamp and result limits are updated only after a successful save.
                    // The refresh order then matters: the query list first, then the filter
                    // parameters before the filter queries that depend on them.
                    queryManager.updateIdqlQueriesUpdateTimestamp();
                    QueryResult.updateMaxResults(
                            currentQueryDocument.createDocumentLink(),
                            maxResults.intValue(),
                            resultsPerPerson.stringValue(),
                            application );

                    document.setValue( "QueryResults", QueryResult.getLastQueryResults( currentQueryDocument, application ) );

                    refreshIDQLQueries();
                    showReports();
                    refreshFilterParameters();
                    refreshFilterQueries();
                    refreshMultipleQueries();
                    redisplay();

                }
                catch ( BsmException ex ) {
                    show( ex );
                }
            }
            catch ( ParseException ex ) {
                show( new BsmException( ex ) );
            }
        }
        else {
            showDialog( new ViewDialog( (byte) 2, application.getCaption( "Error", "Empty Name" ), null ) );
        }

        setQueryOriginals();

    }
    
    
    /**
     * With no current query this does nothing. Otherwise the yes answer arrives as
     * DeleteQuery_Yes.
     */
    private void deleteQuery() {

        if ( currentQueryDocument != null ) {
            showDialog( new ViewDialog(
                    (byte) 4,
                    application.getCaption( "Question", "REALLY_DELETE" ),
                    "actionEvent:DeleteQuery_",
                    ViewDialog.yesNoOptions(),
                    ViewDialog.yesNoCaptions( application ) ) );
        }

    }
    
    
    /**
     * Deletes with the "Shredder" argument, then updates the timestamp, clears the selection,
     * removes stored results and refills the list. currentQueryDocument stays assigned. A
     * BsmException skips the remaining steps.
     */
    private void deleteQuery_Yes() {
        
        try {

            currentQueryDocument.delete( "Shredder" );
            queryManager.updateIdqlQueriesUpdateTimestamp();
            getDocument().setValue( "Queries", "" );
            QueryResult.deleteAll( currentQueryDocument, application );
            refreshIDQLQueries();
            redisplay();

        }
        catch ( BsmException ex ) {
            show( ex );
        }
        
    }

    
    private void properties() {

        // With no current query, an unsaved IDQLQuery document is created so its properties can be
        // edited. saveQuery later copies its access rights onto the document it creates.
        if ( currentQueryDocument == null ) {
            currentQueryDocument = application.create( "Settings", "IDQLQuery" );
        }

        application.show( new DocumentProperties( application, currentQueryDocument, false ).getView() );

    }

    private void history() {

        // History exists only for a persisted document; otherwise the user is asked to save first.
        if ( ( currentQueryDocument != null ) && ( currentQueryDocument.getChangeState().isPersistent() ) ) {
            DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
            application.show(new HistoryView(application, currentQueryDocument, directoryService));
        } else {
            showMessage(Loc.error("Please save the document first"));
        }

    }


    private void showParameters() {

        // The pop-up gets its own UidRef, which the Gui5 close action below refers to.
        Gui5Ref ref = new UidRef();
        View view = new View( application, ref );

        Document document = getDocument();

        view.setComponentSpacing( 10 );
        view.setName( "Parameter" );
        view.setCaption( "Parameter" );
        view.setIcon( "fff_parameters" );
        view.setActionListener( this );

        // button to edit the default values of the query parameters
        Geometry g = new Geometry( 3, 1, 0, 0 );
        g = g.next().next();
        ViewComponent c = view.addButton( g,
                Phrase.edit( Loc.name( "Query parameters" ) ).toString( application ),
                null, null, "actionEvent:EditDefaultValues" );
        // The edit button is created for everyone but hidden without the QueryManagerAdmin
        // credential, checked with true as the default.
        Credential queryManagerAdmin = new Credential(
                "QueryManagerAdmin", new LocalizedString( "ACL", "QueryManagerAdmin" ) );
        if ( !application.getAcl().enabled( queryManagerAdmin, true )  ) {
            c.setVisible( false );
        }

        // LinkedHashMap keeps the groups in insertion order, so the columns appear as time,
        // system, then query parameters.
        Map<String, List<String>> sorted = new LinkedHashMap<>();
        sorted.put( "Time parameters", new ArrayList<String>() );
        sorted.put( "System parameters", new ArrayList<String>() );
        sorted.put( "Query parameters", new ArrayList<String>() );

        // system variables
        Map<String, Value> applicationValues = application.getApplicationValues().getValues();

        // The form's Start and End are added as ChartStart and ChartEnd. Their names contain start
        // and end, so they are listed under time parameters.
        if ( document.hasValue( "Start" ) && !document.getValue( "Start" ).isNull() ) {
            applicationValues.put( "ChartStart", document.getValue( "Start" ) );
        }
        if ( document.hasValue( "End" ) && !document.getValue( "End" ).isNull() ) {
            applicationValues.put( "ChartEnd", document.getValue( "End" ) );
        }

        for ( Map.Entry<String, Value> entry : applicationValues.entrySet() ) {

                String key = entry.getKey();
                String text = "$" + key + " (" + entry.getValue() + ")";
                // Each entry is shown as "$name (value)" and passed through escapeXss before it
                // becomes a label.
                text = HtmlUtils.escapeXss( text );

                // The match is case-insensitive on substrings: UserName goes to system parameters,
                // ChartEnd to time, and Calendar also to time because it contains "end".
                if ( !key.toLowerCase().contains( "start" ) && !key.toLowerCase().contains( "end" ) ) {
                    sorted.get( "System parameters" ).add( text );
                }
                else {
                    sorted.get( "Time parameters" ).add( text );
                }
        }

        // stays null when the query text can not be parsed
        Map<String, String> queryParameters = null;
        if ( !QueryManager.isScript( getDocument() ) ) {
            try {

                boolean localized = isQueryTextLocalized();
                Query query = QueryManager.parse( getDocument().stringValue( "Query" ), application, localized );
                Map<String, DocumentField> fields = QueryParameterDialog.getFields( query, application );
                Map<String, String> defaultValues = QueryParameterDialog.getDefaultValues( getDocument() );
                // Every field found in the query is listed with its stored default value. A field
                // without one appears as "$name (null)", because Java string concatenation renders
                // null that way.
                queryParameters = new HashMap<>();
                for ( String field : fields.keySet() ) {
                    queryParameters.put( field, defaultValues.get( field ) );
                }
            }
            catch ( ParseException e ) {
                // do nothing
            }
        }

        if ( J.isEmpty( queryParameters ) ) {

            sorted.get( "Query parameters" ).add(
                    Phrase.noneAvailable( Loc.name( "Query parameters" ) ).toString( application) );

        } else {

            // query parameters - remove system variables (already in list)
            for ( Map.Entry<String, String> entry : queryParameters.entrySet() ) {
                // Parameters that share a name with an application value are skipped, since they
                // already appear in the first two groups.
                if ( !applicationValues.containsKey( entry.getKey() ) ) {
                    String text = "$" + entry.getKey() + " (" + entry.getValue() + ")";
                    sorted.get( "Query parameters" ).add( text );
                }
            }

        }

        // one column per group: time -> system -> query
        g = g.newLine();
        Geometry top = new Geometry( g );

        for ( Map.Entry<String, List<String>> entry : sorted.entrySet() ) {

            Geometry table = new Geometry();
            // Each group gets its own table named after its x position. The header sits at row 0,
            // entries start at row 2, and the next group moves three columns right.
            TableComponent t = view.addTable( "column" + top.getX(), top );
            t.setComponentSpacing( 10 );

            // print headline
            LabelComponent header = view.addLabel( table, Loc.name( entry.getKey() ), t );
            header.setBold( true );
            table = table.move( 0, 2 );

            for ( String text : entry.getValue() ) {
                view.addLabel( table, text, t );
                table = table.move( 0, 1 );
            }

            top = top.move( 3, 0 );
        }


        g = g.newLine();
        // The close script depends on the front end: Gui5 closes the pop-up by its ref, others
        // close whatever view is current.
        String action = "application.close( application.getCurrentView() );";
        if ( application.gui5() ) {
            action = "application.close( \"" + ref + "\" );";
        }
        c = view.addButton( g, "Close", null, null, action );
        application.show( view );

    }
    
    
    /**
     * A blank type does nothing, not even clearing the field list. Otherwise the field list gets
     * the captions of visible fields with field access of at least 2. Figures whose availability
     * is NONE are left out, and unknown availability names are ignored. In data-view mode, for
     * Process, fields missing from the Job template are also dropped. The type is inserted into
     * the query only while the query is empty.
     */
    private void confirmDocument() {

        Document document = getDocument();
        String documentType = document.stringValue( "DocumentType1" );

        if ( documentType != null && documentType.trim().length() > 0 ) {

            ValueList availableFields = application.getCollectionManager().getCollection( "QueryManagerView_AvailableFields" );
            availableFields.clear();

            DocumentTemplate template = getTemplate();
            DocumentTemplate jobTemplate = null;
            if ( DataViewServiceImpl.isGloballyActive() && template != null && template.getType().equals( "Process" ) ) {
                jobTemplate = application.getTemplate( "Job" );
            }

            // getTemplate may return null, which leaves the list empty but still runs the steps
            // after the loop.
            for ( int i = 0; template != null && i < template.size(); i++ ) {

                DocumentField field = template.getField( i );

                if ( field.isVisible() && fieldCredentials.getAccess( template, i ) >= 2 ) {

                    boolean show = true;

                    // hide figures that are not available
                    Value figureName = field.getProperty( "Figure" );
                    if ( figureName != null && ( !figureName.isNull() ) ) {
                        Value figureAvailabilityName = field.getProperty( "FigureAvailability" );
                        if ( figureAvailabilityName != null && !( figureAvailabilityName.isNull() ) ) {
                            try {
                                FigureAvailability figureAvailability = FigureAvailability.forName( figureAvailabilityName.stringValue() );
                                if ( figureAvailability == FigureAvailability.NONE ) {
                                    show = false;
                                }
                            }
                            catch ( ClassNotFoundException ignored ) {}
                        }
                    }

                    if ( DataViewServiceImpl.isGloballyActive() && show && jobTemplate != null && !jobTemplate.hasValue( field.getName() ) ) {
                        // a process has been selected and the jobTemplate does not have a corresponding field
                        show = false;
                    }

                    if ( show ) {
                        String caption = field.getCaption().toString(application);
                        if( caption != null && !caption.isEmpty() ) {
                            availableFields.add( new Value( caption ) );
                        }
                    }

                }

            }

            if ( StringUtils.isEmpty( document.stringValue( "Query" ) ) ) {
                copyDocument();
            }

            showReports();

            redisplay();

        }

    }


    /**
     * Value gets its choices from the selected field: a two-entry list for type 3, or the field's
     * available values with auto-translation and its captions category. Unlike confirmDocument,
     * the field name is appended only when the query already has text.
     */
    private void confirmField() {

        Document document = getDocument();
        ValueList availableValues =
            application.getCollectionManager().getCollection("QueryManagerView_AvailableValues");
        availableValues.clear();
        // AutoTranslate is reset before every lookup, so it stays on only when the new field
        // supplies a value list.
        document.setProperty("Value", "AutoTranslate", new Value(false));

        DocumentField documentField = getDocumentField();
        if (documentField != null) {
            if (documentField.getType() == 3) {
                availableValues.add( new Value( "0" ) ); // false
                availableValues.add( new Value( "1" ) ); // true
            }
            else {
                ValueList values = documentField.getAvailableValues(application);
                if (values != null) {
                    availableValues.addAll(values);
                    document.setProperty("Value", "AutoTranslate", true);
                    document.setProperty(
                            "Value", "CaptionsCategory", documentField.getCaptionsCategory());
                }
            }

            if ( !StringUtils.isEmpty( document.stringValue( "Query" ) ) ) {
                copyField();
            }
        }

        redisplay();

    }
    
    
    /**
     * Without a selected period nothing changes. Otherwise Start and End are overwritten with the
     * period computed from the name and the current dates.
     */
    private void confirmChartPeriod() {

        Document document = getDocument();
        String periodName = document.stringValue( "ChartPeriod" );

        if ( periodName != null ) {

            TimePeriod period = DateUtils.createPeriod(
                    periodName, document.dateValue( "Start" ), document.dateValue( "End" ) );

            document.setValue( "Start", period.getStart() );
            document.setValue( "End", period.getEnd() );

        }

    }


    // gets triggered after start or end dates have been changed; see if start end end dates change the period
    // and reset period to fix in case they do
    private void confirmTimespan() {

        // createPeriod gets the same dates the user entered. If either date is missing, or the
        // computed start or end differs from them, the selection becomes NamedPeriod.FIX_PERIOD.
        Document document = getDocument();
        String periodName = document.stringValue( "ChartPeriod" );

        if ( periodName != null ) {
            TimePeriod period = DateUtils.createPeriod(
                    periodName, document.dateValue( "Start" ), document.dateValue( "End" ) );

            DateTime start = document.dateValue( "Start" );
            DateTime end = document.dateValue( "End" );

            if ( start == null || end == null ||
                    !period.getStart().equals( start ) || !period.getEnd().equals( end ) ) {

                document.setValue( "ChartPeriod", NamedPeriod.FIX_PERIOD.getName() );
            }
        }

    }
    
    
    /**
     * Fields are matched by localized caption, not internal name; the first match wins. The result
     * is null without a selection, without a template, or without a match.
     */
    private DocumentField getDocumentField() {

        String fieldName = getDocument().stringValue( "FieldName" );
        DocumentTemplate template = getTemplate();

        if ((fieldName != null) && (template != null)) {

            for (int i = 0; i < template.size(); i++) {

                DocumentField field = template.getField(i);

                if (field.getCaption().toString( application ).equals(fieldName)) {
                    return field;
                }
            }
        }

        return null;

    }

    /**
     * @return template of the selected document type or null if none is selected or none matches
     */
    private DocumentTemplate getTemplate() {

        Document document = getDocument();
        String value = document.stringValue( "DocumentType1" );
        if ( value == null || value.trim().length() == 0 ) {
            return null;
        }

        // compare alternative spellings of the selected name with the document captions
        String localizedName1 = value.replace(',', '.' );
        String localizedName2 = localizedName1.replace( '_', ' ' );
        String localizedName = Query.unescapedName( value );
        String convertDocumentName = null;

        for ( DocumentTemplate template : Templates.getTemplates( application, application.getCurrentDatastoreName() ) ) {
            String currentDocumentType = template.getType();
            String captionName = application.getCaption( "Document", currentDocumentType );
            if ( captionName.equals( localizedName1) ||
                    captionName.equals( localizedName2 ) || captionName.equals( localizedName ) ) {
                convertDocumentName = currentDocumentType;
                break;
            }
        }

        if ( convertDocumentName != null ) {
            return application.getTemplate( convertDocumentName );
        } else {
            return null;
        }

    }

    
    /**
     * With T as the escaped type name: an empty query becomes "T: ". Text not ending in a space
     * gets " T." appended, for example "x = 1" becomes "x = 1 T.". Text ending in a space gets "T:
     * ".
     */
    private void copyDocument() {

        Document document = getDocument();
        String documentType = document.stringValue( "DocumentType1" );
        if ( documentType != null && documentType.trim().length() > 0 ) {

            documentType = Query.escapedName( documentType );
            String query = document.getValue( "Query" ).stringValue();
            if ( query == null ) {
                query = "";
            }
            if ( query.length() > 0 && query.charAt( query.length() - 1 ) != ' ' ) {
                query += " " + documentType + ".";
            }
            else {
                query += documentType + ": ";
            }
            setQuery( query );
        }

    }
    
    
    /**
     * With F as the escaped field name: after a trailing dot it is appended directly, so "T."
     * becomes "T.F". Other text gets a space first, so "T: " becomes "T:  F". An empty query
     * becomes just "F".
     */
    private void copyField() {

        Document document = getDocument();
        String fieldName = document.stringValue( "FieldName" );
        if ( fieldName != null && fieldName.trim().length() > 0 ) {

            fieldName = Query.escapedName( fieldName );
            String query = document.getValue( "Query" ).stringValue();
            if ( query == null ) {
                query = "";
            }
            if ( query.length() > 0 ) {
                if ( query.charAt( query.length() - 1 ) == '.' ) {
                    query += fieldName;
                }
                else {
                    query += " " + fieldName;
                }
            }
            else {
                query += fieldName;
            }
            setQuery( query );

        }

    }
    
    
    /**
     * The query is trimmed and " =" is added unless it already ends with "=". The value, formatted
     * for the selected field if one is found, is then appended in double quotes. Example:
     * "T.Status" with open gives "T.Status = \"open\"".
     */
    private void copyValue() {

        Document document = getDocument();
        String query = document.getValue( "Query" ).stringValue();
        if ( query == null ) {
            query = "";
        }
        query = query.trim();
        String value = document.stringValue( "Value" );
        DocumentField field = getDocumentField();
        if ( field != null ) {
            value = field.formatAndLocalize( application, new Value( value) );
        }
        if ( !query.endsWith( "=" ) ) {
            query += " =";
        }
        query += " \"" + value + "\"";
        setQuery( query );

    }


    /**
     * Three checks, stopping at the first failure. Non-script text is parsed and re-rendered in
     * the current localization; a parse error leaves the text unchanged. Then combined queries
     * must have no loop, and a ClientAccess value requires a Report. It returns true only when all
     * three pass.
     */
    private boolean normalize() {

        Document document = getDocument();

        if ( !QueryManager.isScript( document ) ) {
            String queryText = document.stringValue( "Query" );
            if ( queryText != null && queryText.trim().length() > 0 ) {
                try {
                    boolean localized = isQueryTextLocalized();
                    Query query = QueryManager.parse( queryText, application, localized );
                    presetDropdowns( query );
                    setQuery( query.toIdql( application, localized ) );
                }
                catch ( ParseException ex ) {
                    show( new BsmException( ex ) );
                    return false;
                }
            }
        }

        if ( hasLoop( document, new HashMap<String, List<String>>() ) ) {
            showError( new LocalizedString( "Query", "Loop detected in combined query" ) );
            return false;
        }

        if ( document.hasValue( "ClientAccess" ) && !document.getValue( "ClientAccess" ).isNull() ) {
            if ( document.getValue( "Report" ).isNull() ) {
                // The empty-report dialog is shown on the application's current view, not
                // necessarily this one.
                application.getCurrentView().showDialog( new ViewDialog(
                        (byte) 2,
                        Phrase.mustNotBeEmpty( Loc.name( "Report" ).toString( application ) ).toString( application ),
                        null ) );
                return false;
            }
        }


        return true;

    }


    private void toClipboard() {

        // Only a persisted query can go to the personal clipboard; otherwise the user is asked to
        // save first.
        if ( ( currentQueryDocument != null ) && ( currentQueryDocument.getChangeState().isPersistent() ) ) {

            ClipboardDocument clipboard =
                    application.getPersonalClipboard();
            clipboard.addAndSave( currentQueryDocument );
            clipboard.save();
            
        }
        else {
            showMessage( Loc.error("Please save the document first") );
        }
        
    }

    /**
     * Returns whichever QueryManagerView the application holds as a component.
     */
    public static QueryManagerView getInstance(Application application) {

        return application.getComponentOfType( QueryManagerView.class );

    }

    /**
     * Edge rule for TopologicalSort: an item depends on a master when the master is among the
     * item's recorded sub-queries. hasLoop sorts only keys of this map, so the lookup always finds
     * a list.
     */
    private class QueryDependency implements Dependency<String> {

        Map<String, List<String>> queries;

        public QueryDependency( Map<String, List<String>> queries) {
            this.queries = queries;
        }

        @Override
        public boolean depends( String item, String master ) {

            return queries.get( item ).contains( master );
        }

    }

}
