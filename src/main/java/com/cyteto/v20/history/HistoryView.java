/*
 * Shows the change history of one document in one of two layouts, chosen at construction from
 * system properties: a report-style HTML list with a collapsible filter panel, and a classic grid
 * with one row per history event. Action handlers such as confirmFilter, details, classicStyleView
 * and newStyleView first update the shared state (filter, currentIndex, cached history), then
 * clear the view, rebuild a layout and call reopen to refresh the client. The classic layout walks
 * events newest-first through AlternativeHistoryManager, which groups datastore entries into
 * events. It also keeps a working copy of the document that has each event's entries applied after
 * that event is drawn. A nested timeline action builds the view from the document instance held in
 * a Gui5Ref.
 */
package com.cyteto.v20.history;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.BSM;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.history.report.HistoryFilterAndSettings;
import com.cyteto.v20.history.report.HistoryReport;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.report.simple.SimpleReport;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.TimePeriod;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class HistoryView extends View implements History {

	/**
	 * Shared view reference; the constructor binds a per-document instance of it, and
	 * HistoryViewTimelineAction.getName returns the same object so timeline entries resolve to
	 * this view.
	 */
	private static Gui5Ref REF = new Gui5Ref( "History" );
	/**
	 * Base caption, used both for the view heading and, copied, for the timeline caption.
	 */
	private static LocalizedString CAPTION = Loc.name( "History" );

	// ---

	private final Document hostDocument;
	/**
	 * Built once in the constructor as the localized caption plus the document's display name; the
	 * classic layout shows it in bold in its header.
	 */
	private final String heading;
	/**
	 * Filled by installClassicStyle in newest-first order, so list index i matches the "_i" suffix
	 * of component names and the action parameters. It stays null until the classic layout has
	 * been built, and historicDocument depends on it.
	 */
	private List<HistoryEvent> events;
	/**
	 * Index of the event whose detail rows are expanded in the classic layout; -1 means none, and
	 * details toggles it.
	 */
	private int currentIndex = -1;
	private final DirectoryService directoryService;
	/**
	 * Resolved display names per user id, including the "???" fallback for failed lookups, so each
	 * id is looked up at most once per view.
	 */
	private final Map<Integer,String> userNamesCache = new HashMap<>();
    /**
     * Event source for the classic layout; it is rebuilt on reload and reused when details only
     * toggles an expansion.
     */
    private HistoryManagerGuiFacade history;
    /**
     * One filter instance is shared by the HTML report, the XLS export and confirmFilter, so an
     * export uses whatever was last applied.
     */
    private final HistoryFilterAndSettings filter = new HistoryFilterAndSettings();
    /**
     * The Field choice holds captions, so confirmFilter needs this map to recover the field name;
     * if two fields share a caption, the one added later wins.
     */
    private final Map<String,String> fieldNameByCaption = new HashMap<>(); // lookup table for field filter
    /**
     * Cached history data for the list layout; confirmFilter rebuilds with reload false so it
     * reuses this instead of querying again.
     */
    private com.cyteto.v20.history.report.HistoryData historyData;
    /**
     * Read from a system property that defaults to "1"; it selects the initial layout and whether
     * the classic layout offers a button back to the list.
     */
    private final boolean historyAsReport;
    /**
     * Also read from a system property that defaults to "1"; it controls whether the list layout
     * shows the "Classic Display" button.
     */
    private final boolean classicViewAvailable;

    // ---

    public HistoryView( Application application,
                        Document hostDocument,
                        DirectoryService directoryService ) {
        // The ref instance carries the host document, which is what HistoryViewTimelineAction
        // later reads back to reopen this view.
        super( application, REF.newInstance( hostDocument ) );
        this.hostDocument = hostDocument;
        this.directoryService = directoryService;
        this.heading = CAPTION.toString( application ) + " " + hostDocument.getDisplayName();
        setCaption( this.heading );
        // Both switches must be read before the install call below, because the install methods
        // use them to decide which buttons to add.
        this.historyAsReport = Value.toBoolean( System.getProperty( "bsm.history.view.HistoryAsReport", "1"));
        this.classicViewAvailable = Value.toBoolean( System.getProperty( "bsm.history.view.ClassicViewAvailable", "1"));
        if( historyAsReport ) {
            installNewStyle( true );
        } else {
            installClassicStyle( true );
        }
        // Registered after the layout is built; the action strings given to buttons and fields
        // ("actionEvent:...") are dispatched through this listener.
        setActionListener( new ActionListenerHelper( this ) );

    }

    /**
     * Builds the list layout: a collapsible "Filter" table of buttons and filter fields in the
     * CONTROLS tab, followed by the HTML history report rendered with the current filter. When
     * reload is false and data is cached, the previous history data is reused.
     */
    private void installNewStyle( boolean reload ) {

        if( historyData == null || reload ) {
            historyData = com.cyteto.v20.history.report.HistoryData.loadHistoryData( hostDocument );
        }
        // The report data is derived again on every install, even when historyData is reused, so
        // filter changes always render from the same loaded data.
        HistoryReport historyReport = historyData.createReportData( hostDocument );

        DocumentTemplate template = hostDocument.getTemplate();

        // g positions the top-level parts; after the filter table it moves to a new line so that
        // the HTML report appears below the controls.
        Geometry g = new Geometry();
        String controlTab = "CONTROLS";
        TableComponent table = addTable( controlTab, g );
        table.setToggleCaption( "Filter" );
        table.setShowCollapsed( true );
        g = g.newLine();

        // cg lays out inside the control table: the buttons share the first line, then each label
        // and field pair takes its own line.
        Geometry cg = new Geometry();
        addButton( cg, Loc.name( "Apply" ), null, null,
            "actionEvent:ConfirmFilter", controlTab );
        cg = cg.next();
        addButton( cg, "XLS", null, null,
            "actionEvent:XlsDownload", controlTab );
        cg = cg.next();
        if( classicViewAvailable ) {
            addButton( cg, Loc.local( "History", "Classic Display" ), null, null,
                "actionEvent:ClassicStyleView", controlTab );
        }
        // The line break happens even when the classic button is absent, so the filter rows start
        // at the same position either way.
        cg = cg.newLine();

        Document document = getDocument();

        // initialize filter document

        this.fieldNameByCaption.clear();
        ValueList fields = new ValueList();
        // A field is looked up in the template when one exists, otherwise on the host document.
        // When internal values are on, the raw field name is shown; otherwise the field caption,
        // or the localized name when the field is not found.
        for( String fieldName: historyData.getFields() ) {
            DocumentField field = template == null ?
                hostDocument.getField( fieldName ) : template.getField( fieldName );
            String caption = filter.getInternalValues() ?
                fieldName : ( field == null ? Loc.name(fieldName) : field.getCaption() ).toString( application );
            this.fieldNameByCaption.put( caption, fieldName);
            fields.add( caption );
        }
        // The collection name is keyed by document type, and put replaces the list each time this
        // runs, so the captions follow the current InternalValues setting.
        String fieldCollectionName = "HistoryFieldFilter_" + hostDocument.getType();
        application.getCollectionManager().put( fieldCollectionName, fields );
        // The filter fields are created only on the first install into this view's document, so
        // later rebuilds keep what the user entered. The user list below is therefore built only
        // once, from the data loaded at that time.
        if( !document.has( "Field" )) {
            document.addValue( "Field", (byte) 0);
            document.setProperty( "Field", FieldProperty.CaptionsCategory, "Document" );
            document.setProperty( "Field", FieldProperty.OnConfirm, "actionEvent:ConfirmFilter");
            document.setProperty( "Field", FieldProperty.Collection, fieldCollectionName);
            document.setProperty( "Field", FieldProperty.CaptionsCategory, "UNTRANSLATED");
            document.addValue( "User", (byte) 8);
            ValueList users = new ValueList( );
            // Each user id that appears in the history becomes a link to a "User" document of type
            // "Rights", so the choice can be resolved back to an id in confirmFilter.
            for( Integer userId: historyData.getUsers() ) {
                users.add( new DocumentLink( "Rights", "User", new Value( userId.intValue()) ) );
            }
            String userCollectionName = "HistoryUserFilter_" + hostDocument.getType();
            application.getCollectionManager().put( userCollectionName, users );
            document.setProperty( "User", FieldProperty.Collection, userCollectionName );
            document.setProperty( "User", FieldProperty.OnConfirm, "actionEvent:ConfirmFilter");
            // From and To commit automatically and confirm the filter on change, like Ascending
            // and InternalValues below.
            document.addValue( "From", (byte) 5);
            document.setProperty( "From",FieldProperty.OnConfirm, "actionEvent:ConfirmFilter");
            document.setProperty( "From", FieldProperty.AutoCommit, true );
            document.addValue( "To", (byte) 5);
            document.setProperty( "To",FieldProperty.OnConfirm, "actionEvent:ConfirmFilter");
            document.setProperty( "To", FieldProperty.AutoCommit, true );
            // The checkboxes start from the filter's current settings, so they match the first
            // report rendered below.
            document.addValue( "Ascending", new Value( filter.getAscending()));
            document.setProperty( "Ascending",FieldProperty.OnConfirm, "actionEvent:ConfirmFilter");
            document.setProperty( "Ascending", FieldProperty.AutoCommit, true );
            document.addValue( "InternalValues", new Value( filter.getInternalValues()));
            document.setProperty( "InternalValues",FieldProperty.OnConfirm, "actionEvent:ConfirmFilter");
            document.setProperty( "InternalValues", FieldProperty.AutoCommit, true );
        }

        addLabel( cg, Loc.name( "Field" ), controlTab ); cg = cg.next();
        addField( cg,"Field", controlTab ); cg = cg.newLine();

        addLabel( cg, Loc.name("User" ), controlTab ); cg = cg.next();
        addField( cg,"User", controlTab ); cg = cg.newLine();

        addLabel( cg, Loc.name( "From" ), controlTab ); cg = cg.next();
        addField( cg,"From", controlTab ); cg = cg.newLine();

        addLabel( cg, Loc.name( "To" ), controlTab ); cg = cg.next();
        addField( cg,"To", controlTab ); cg = cg.newLine();

        addLabel( cg, Loc.name( "Ascending" ), controlTab ); cg = cg.next();
        addField( cg,"Ascending", controlTab ); cg = cg.newLine();

        addLabel( cg, Loc.name( "InternalValues" ), controlTab ); cg = cg.next();
        addField( cg,"InternalValues", controlTab );

        String baseUrl = FileUtils.getUrlBase( application );

        // Without a template, a DocumentBasedTemplate built from the host document supplies the
        // field information the report needs.
        StringList html = historyReport.createHtml( application,
            template == null ? new DocumentBasedTemplate( hostDocument, hostDocument.getDatastoreName(), true) : template,
            filter, baseUrl );
        // If adding the HTML fails, the exception is logged and the filter controls stay usable.
        try {
            addHtml( g, html.toString(), (String)null );
        } catch( Exception ex ) {
            application.log( ex );
        }

    }

    /**
     * Rebuilds from fresh history data in the classic layout and refreshes the client; the
     * expanded index is kept as it was.
     */
    public void classicStyleView( ActionEvent event, View view )  {
        clear();
        installClassicStyle( true );
        reopen();
    }
    /**
     * Switches back to the list layout, reloading history data so the report reflects the latest
     * entries.
     */
    public void newStyleView( ActionEvent event, View view )  {
        clear();
        installNewStyle( true );
        reopen();
    }
    /**
     * Loads history data again rather than using the cached copy, builds an XLSX report under the
     * current filter and sends the first result file to the client; the result must contain at
     * least one file.
     */
    public void xlsDownload( ActionEvent event, View view )
        throws ApplicationException, ParseException, IOException {
        com.cyteto.v20.history.report.HistoryData historyData = com.cyteto.v20.history.report.HistoryData.loadHistoryData( hostDocument );
        HistoryReport historyReport = historyData.createReportData( hostDocument );
        DocumentTemplate template = hostDocument.getTemplate();
        if( template == null ) {
            template = new DocumentBasedTemplate( hostDocument, hostDocument.getDatastoreName(), true);
        }
        SimpleReport simpleReport = historyReport.createReport( "History",template,
            application, filter );
        ReportResult result = simpleReport.createReport( application, OutputFormat.XLSX);
        BSM.download(application, result.getFiles().get( 0 ));
    }

    /**
     * Copies the filter inputs into the shared filter, then rebuilds the list layout without
     * reloading data. A caption missing from fieldNameByCaption (for example an empty choice)
     * yields a null field name, and empty user or date inputs become null.
     */
    public void confirmFilter( ActionEvent event, View view ) {
        Document document = getDocument();
        String fieldCaption = document.stringValue( "Field");
        String fieldName = this.fieldNameByCaption.get( fieldCaption );
        filter.setField( fieldName );
        DocumentLink userLink = document.documentLinkValue( "User" );
        // The user id is the first key of the selected link, converted to an int; with no
        // selection the filter's user is null.
        filter.setUserId( userLink == null ? null : Integer.valueOf( Value.toInt( userLink.getKey( 0 ))) );
        DateTime from = document.dateTimeValue( "From" );
        filter.setFrom( from == null ? null : from.getLocalDateTime() );
        DateTime to = document.dateTimeValue( "To" );
        filter.setTo( to == null ? null : to.getLocalDateTime() );
        filter.setAscending( document.booleanValue( "Ascending" ));
        filter.setInternalValues( document.booleanValue( "InternalValues" ));
        clear();
        // The filter controls were already created, so this install only refreshes the field
        // collection and re-renders the report.
        installNewStyle( false );
        reopen();
    }

    /**
     * Builds the classic grid: a heading, a caption row over seven columns, then one row per
     * event, newest first. The expanded event also gets detail rows that compare each entry's
     * value with the working copy's value for that field.
     */
    private void installClassicStyle( boolean reload ) {

        // (re)initialize history data

        if( reload || this.history == null ) {
            this.history = new AlternativeHistoryManager( hostDocument );
        }

        // Link identifying the host document; the classic event source does not use it, but it is
        // passed to findLast as the interface requires.
        DocumentLink link = new DocumentLink( hostDocument );

        Document document = getDocument();
        // Header cells use Shaded2, and event and detail rows alternate between Shaded1 and
        // Shaded3 by row parity.
        Color shaded1 = application.getSystemProperty( "Shaded1" ).colorValue();
        Color shaded2 = application.getSystemProperty( "Shaded2" ).colorValue();
        Color shaded3 = application.getSystemProperty( "Shaded3" ).colorValue();

        setComponentSpacing( 2 );

        setName( "History" );

        Geometry g = new Geometry( 1, 1, 0, 0 );
        // The list-display button only makes sense when the list layout is enabled, so it is added
        // only in that case.
        if( historyAsReport ) {
            addButton( g, Loc.local( "History", "List Display" ), null, null,
                "actionEvent:NewStyleView", (String)null );
            g = g.newLine();
        }

        ViewComponent c;

        // Components created with kind 1 are cast to LabelComponent and those with kind 2 to
        // ButtonComponent; the header spans all seven grid columns, 0 to 6.
        c = createViewComponent( (byte) 1, "Header", 0, g.getY(), 7, 1 );
        ( (LabelComponent) c ).setCaption( "<STRONG>" + heading + "</STRONG>" );
        ( (LabelComponent) c ).setFontSize( 2 );
        ((LocalizeableComponent) c).setAutoTranslate( false );
        c.setBackgroundColor( shaded2 );

        g = g.newLine();

        c = createViewComponent( (byte) 1, "Caption_Age", 0, g.getY(), 1, 1 );
        ( (LabelComponent) c ).setCaption( "Age" );
        ( (LocalizeableComponent) c ).setAutoTranslate( true );
        c.setBackgroundColor( shaded2 );

        c = createViewComponent( (byte) 1, "Caption_Timestamp", 1, g.getY(), 1, 1 );
        ( (LabelComponent) c ).setCaption( "Timestamp" );
        ( (LocalizeableComponent) c ).setAutoTranslate( true );
        c.setBackgroundColor( shaded2 );

        c = createViewComponent( (byte) 1, "Caption_HistoryIcon", 2, g.getY(), 1, 1 );
        ( (LabelComponent) c ).setCaption( "" );
        c.setBackgroundColor( shaded2 );

        c = createViewComponent( (byte) 1, "Caption_HistoryEvent", 3, g.getY(), 1, 1 );
        ( (LabelComponent) c ).setCaption( "HistoryEvent" );
        ( (LocalizeableComponent) c ).setAutoTranslate( true );
        c.setBackgroundColor( shaded2 );

        c = createViewComponent( (byte) 1, "Caption_User", 4, g.getY(), 1, 1 );
        ( (LabelComponent) c ).setCaption( "User" );
        ( (LocalizeableComponent) c ).setAutoTranslate( true );
        c.setBackgroundColor( shaded2 );

        c = createViewComponent( (byte) 1, "Caption_Details", 5, g.getY(), 1, 1 );
        ( (LabelComponent) c ).setCaption( "Details" );
        ( (LocalizeableComponent) c ).setAutoTranslate( true );
        c.setBackgroundColor( shaded2 );

        c = createViewComponent( (byte) 1, "Caption_HistoricDocument", 6, g.getY(), 1, 1 );
        ( (LabelComponent) c ).setCaption( "HistoricDocument" );
        ( (LocalizeableComponent) c ).setAutoTranslate( true );
        c.setBackgroundColor( shaded2 );

        g = g.newLine();

        // row is the running grid line; it advances per event and once more for each detail row,
        // so later events move down when one is expanded.
        int row = g.getY();

        this.events = new ArrayList<>();

        // The first call returns the most recent event; age measures from each event's timestamp
        // up to the time this view was built.
        HistoryEvent event = history.findLast( application, link );
        TimePeriod age = new TimePeriod( null, new DateTime() );
        // Working copy of the host document in its present state. After each event is drawn its
        // entries are applied, so the next, older event compares against the copy as changed by
        // all newer events.
        Document currentHistoricDocument = new Document( hostDocument, true, false );

        while( event != null ) {

            events.add( event );
            // i is this event's position in events, used in component names and in the Details_
            // and HistoricDocument_ action parameters.
            int i = events.size() - 1;

            age.setStart( new DateTime( event.getTimestamp() ) );

            c = createViewComponent( (byte) 1, "Age_" + i, 0, row, 1, 1 );
            ( (LocalizeableComponent) c ).setAutoTranslate( false );
            ( (LabelComponent) c ).setCaption( age.toString( (byte) 4 ) );
            // Parity picks the shade, e.g. row 4 gets Shaded1 and row 5 gets Shaded3; because
            // expanded details insert rows, the shading follows grid lines rather than event
            // numbers.
            c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );

            c = createViewComponent( (byte) 1, "Timestamp_" + i, 1, row, 1, 1 );
            ( (LocalizeableComponent) c ).setAutoTranslate( false );
            ( (LabelComponent) c ).setCaption( new DateTime( event.getTimestamp() ).getDateTimeString() );
            c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );

            String icon = null;
            // Event types other than 1, 2 and 3 leave icon null, so that cell shows no image.
            if( event.getType() == 1 ) {
                icon = "new_i1_16.gif";
            } else if( event.getType() == 2 ) {
                icon = "editmode_i1_16.gif";
            } else if( event.getType() == 3 ) {
                icon = "delete_i1_16.gif";
            }

            c = createViewComponent( (byte) 1, "Icon_" + i, 2, row, 1, 1 );
            ( (LabelComponent) c ).setImage( icon );
            c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );

            c = createViewComponent( (byte) 1, "HistoryEvent_" + i, 3, row, 1, 1 );
            ( (LocalizeableComponent) c ).setAutoTranslate( false );
            String caption = application.getCaption( "History", HistoryManager.typeName( event.getType()));
            // Type 2 events show their entry count after the caption, e.g. " (3)" for three
            // entries.
            if( event.getType() == 2 ) {
                caption += " (" + event.size() + ")";
            }
            ( (LabelComponent) c ).setCaption( caption );
            c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );

            c = createViewComponent( (byte) 1, "User_" + i, 4, row, 1, 1 );
            ( (LocalizeableComponent) c ).setAutoTranslate( false );
            ( (LabelComponent) c ).setCaption( getUserName( event.getUser() ) );
            c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );

            // Only types 2 and 3 get a Details button, so only those events can be expanded
            // through details.
            if( event.getType() == 2 || event.getType() == 3 ) {
                c = createViewComponent( (byte) 2, "Details_" + i, 5, row, 1, 1 );
                ( (ButtonComponent) c ).setOnAction( "actionEvent:Details_" + i );
                ( (LabelComponent) c ).setImage( "more_b1_lightgray_16.gif" );
                c.setToolTip( "Details" );
                c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );
            }

            c = createViewComponent( (byte) 2, "HistoricDocument_" + i, 6, row, 1, 1 );
            ( (ButtonComponent) c ).setOnAction( "actionEvent:HistoricDocument_" + i );
            ( (LabelComponent) c ).setImage( "history_b1_lightgray_16.gif" );
            c.setToolTip( "HistoricDocument" );
            c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );
            // The expanded event gets a gap line, a caption row and one row per shown entry; its
            // entry values appear under OldValue and the working copy's values under NewValue.
            if( i == currentIndex ) {

                row += 2;

                c = createViewComponent( (byte) 1, "CaptionField_" + i, 1, row, 1, 1 );
                ( (LocalizeableComponent) c ).setAutoTranslate( true );
                c.setBackgroundColor( shaded2 );
                ( (LabelComponent) c ).setCaption( "Field" );

                c = createViewComponent( (byte) 1, "CaptionOldValue_" + i, 2, row, 3, 1 );
                ( (LocalizeableComponent) c ).setAutoTranslate( true );
                c.setBackgroundColor( shaded2 );
                ( (LabelComponent) c ).setCaption( "OldValue" );

                c = createViewComponent( (byte) 1, "CaptionNewValue_" + i, 5, row, 3, 1 );
                ( (LocalizeableComponent) c ).setAutoTranslate( true );
                c.setBackgroundColor( shaded2 );
                ( (LabelComponent) c ).setCaption( "NewValue" );

                row += 1;

                for( int j = 0; j < event.size(); j += 1 ) {

                    HistoryEntry eventEntry = event.get( j );
                    String field = eventEntry.getField();
                    Value value = eventEntry.getValue();

                    // Access-rights entries get their own row: the entry value on the left and, on
                    // the right, the working copy's access rights formatted as a string.
                    if( field.equals( "bsmSysAccess" )) {

                        c = createViewComponent( (byte) 1, "Entry_" + i + "_" + j, 1, row, 1, 1 );
                        ( (LocalizeableComponent) c ).setAutoTranslate( false );
                        caption = application.getCaption( "Report", "AccessRights" );
                        ( (LabelComponent) c ).setCaption( (j+1) + ". " + caption );
                        c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );

                        String valueName = "Value_" + i + "_" + j;

                        // Value names repeat on every rebuild of the same event, so any earlier
                        // value is removed before it is added again.
                        if( document.hasValue( valueName ) ) {
                            getDocument().removeValue( valueName );
                        }

                        getDocument().addValue( valueName, value, false );
                        // The value fields are disabled, so they only display values.
                        getDocument().setProperty( valueName, "Enabled", new Value( false ) );

                        c = createViewComponent( (byte) 3, valueName, 2, row, 3, 1 );
                        c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );

                        valueName = "NewValue_" + i + "_" + j;

                        if( document.hasValue( valueName ) ) {
                            getDocument().removeValue( valueName );
                        }

                        String historicValue = currentHistoricDocument.getAccessRights().format();

                        getDocument().addValue( valueName, new Value( historicValue ), false );
                        getDocument().setProperty( valueName, "Enabled", new Value( false ) );

                        c = createViewComponent( (byte) 3, valueName, 5, row, 3, 1 );
                        c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );

                        row += 1;

                    }

                    // Only entries whose field exists on the host document get a detail row; all
                    // entries are still applied to the working copy below.
                    if( hostDocument.hasValue( field )) {
                        c = createViewComponent( (byte) 1, "Entry_" + i + "_" + j, 1, row, 1, 1 );
                        ( (LocalizeableComponent) c ).setAutoTranslate( false );
                        ( (LabelComponent) c ).setCaption( (j + 1) + ". " + hostDocument.getCaption( field ) );
                        c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );

                        // The captions category defaults to "Value." plus the field name unless
                        // the host field defines its own, so choice values render with the same
                        // captions as in the document.
                        String captionsCategory = "Value." + field;
                        if( hostDocument.getProperty( field, "CaptionsCategory" ) != null ) {
                            captionsCategory = hostDocument.getProperty( field, "CaptionsCategory" ).stringValue();
                        }
                        Value autoTranslate = hostDocument.getProperty( field, "AutoTranslate" );
                        Value collection = hostDocument.getProperty( field, "Collection" );
                        Value query = hostDocument.getProperty( field, "Query" );
                        Value defaultType = hostDocument.getProperty( field, "DefaultType" );
                        // The host field's type decides below whether the read-only list property
                        // is forced.
                        byte type = hostDocument.getType( field );

                        String valueName = "Value_" + i + "_" + j;

                        // A failure while copying the value or its properties is logged, and the
                        // field component is still placed in the grid.
                        try {

                            if( document.hasValue( valueName ) ) {
                                getDocument().removeValue( valueName );
                            }
                            getDocument().addValue( valueName, value, false );
                            getDocument().setProperty( valueName, "Enabled", new Value( false ) );
                            if( type == 7 ) {
                                getDocument().setProperty( valueName, FieldProperty.ForceReadOnlyList, true );
                            }
                            if( autoTranslate != null ) {
                                getDocument().setProperty( valueName, "AutoTranslate", autoTranslate );
                            }
                            getDocument().setProperty( valueName, "CaptionsCategory", new Value( captionsCategory ) );
                            if( collection != null ) {
                                getDocument().setProperty( valueName, "Collection", new Value( collection ) );
                            }
                            if( query != null ) {
                                getDocument().setProperty( valueName, "Query", new Value( query ) );
                            }
                            if( defaultType != null ) {
                                getDocument().setProperty( valueName, "DefaultType", defaultType );
                            }
                            // Multi-line strings get a 50-column text area sized by calculateRows;
                            // other values keep a single row.
                            int rows = calculateRows( value );
                            if( rows > 1 ) {
                                getDocument().setProperty( valueName, "TextColumns", new Value( 50 ) );
                            }
                            getDocument().setProperty( valueName, "TextRows", new Value( rows ) );
                            getDocument().setProperty( valueName, "DefaultExpanded", new Value( true ) );

                        } catch( Exception ex ) {
                            application.log( ex );
                        }

                        c = createViewComponent( (byte) 3, valueName, 2, row, 3, 1 );
                        c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );

                        valueName = "NewValue_" + i + "_" + j;

                        try {

                            if( document.hasValue( valueName ) ) {
                                getDocument().removeValue( valueName );
                            }
                            // The right-hand value comes from the working copy before this event's
                            // entries are applied.
                            Value historicValue = currentHistoricDocument.getValue( field );
                            getDocument().addValue( valueName, new Value( historicValue ), false );
                            getDocument().setProperty( valueName, "Enabled", new Value( false ) );
                            if( type == 7 ) {
                                getDocument().setProperty( valueName, FieldProperty.ForceReadOnlyList, true );
                            }
                            if( autoTranslate != null ) {
                                getDocument().setProperty( valueName, "AutoTranslate", autoTranslate );
                            }
                            getDocument().setProperty( valueName, "CaptionsCategory", new Value( captionsCategory ) );
                            if( collection != null ) {
                                getDocument().setProperty( valueName, "Collection", new Value( collection ) );
                            }
                            if( query != null ) {
                                getDocument().setProperty( valueName, "Query", new Value( query ) );
                            }
                            if( defaultType != null ) {
                                getDocument().setProperty( valueName, "DefaultType", defaultType );
                            }
                            int rows = calculateRows( historicValue );
                            if( rows > 1 ) {
                                getDocument().setProperty( valueName, "TextColumns", new Value( 50 ) );
                            }
                            getDocument().setProperty( valueName, "TextRows", new Value( rows ) );
                            getDocument().setProperty( valueName, "DefaultExpanded", new Value( true ) );

                        } catch( Exception ex ) {
                            application.log( ex );
                        }

                        c = createViewComponent( (byte) 3, valueName, 5, row, 3, 1 );
                        c.setBackgroundColor( row % 2 == 0 ? shaded1 : shaded3 );

                        row += 1;

                    }

                }

                // Leaves an empty line after the expanded block before the next event row.
                row += 1;

            }

            // patch currentHistoricDocument

            for( int j = 0; j < event.size(); j += 1 ) {
                // Entries are applied in their stored order after the event has been drawn, so the
                // row just shown used the copy as it was before this event.
                HistoryEntry eventEntry = event.get( j );
                eventEntry.apply( currentHistoricDocument );
            }

            // next iteration

            event = history.findLast( application, link, event );

            // Each event takes one grid line.
            row += 1;

        }

	}

	// ---

	public void details( ActionEvent event, View view, String extraParam ) {
		// Clicking the same index twice collapses it, e.g. 2 then 2 gives 2 then -1. The rebuild
		// keeps the cached history so the event indexes stay stable.
		int index = Value.toInt( extraParam );
		if( index == currentIndex ) {
			currentIndex = -1;
		} else {
			currentIndex = index;
		}
        clear();
        installClassicStyle( false );
        reopen();
	}

	// ---

	public void historicDocument( ActionEvent e, View view, String extraParam ) {
		// Builds a historic document by applying events 0 to index, newest first, so index 0
		// applies only the most recent event. It requires events from a prior classic build.
		int index = Value.toInt( extraParam );
		HistoricDocument historicDocument = new HistoricDocument( hostDocument );
		for( int i = 0; i <= index; i += 1 ) {
			HistoryEvent event = events.get( i );
			historicDocument.apply( event );
		}
		historicDocument.createGUI();
		application.show( historicDocument );
	}

	// ---

	private void reopen() {
		// In the gui5 client the current view is closed in the transaction reply and its cached
		// JSON cleared, so show sends the rebuilt view from scratch; other clients just redisplay.
		if( application.gui5() ) {
			Reply reply = ( (Gui5Application) application ).getCurrentTransaction();
			reply.close( getRef() );
			setGui5Json( null );
			application.show( this );
		} else {
			redisplay();
		}
	}

	// ---

	private int calculateRows( Value value ) {
		// Only values of type 0 are measured: a string with no newline takes 1 row, and one with n
		// newlines takes n + 2. For example, "a\nb\nc" has 2 newlines and gets 4 rows. Null
		// strings and other types take 1 row.
		if( value.getType() == 0 ) {
			String s = value.stringValue();
			if( s != null ) {
				int result = StringUtils.countMatches( s, "\n" );
				if( result == 0 ) {
					return 1;
				} else {
					return 2 + result;
				}
			}
		}
		return 1;
	}

	// ---

	private String getUserName( Integer userId ) {
		// The description is used first, and the directory's "DisplayName" replaces it when
		// present. Any exception leaves "???", which is cached like a real name.
		String s = userNamesCache.get( userId );
		if( s == null ) {
			s = "???";
			try {
				User user = application.getAccessManager().getUserById( application.getClientId(),
					userId );
				s = user.getDescription();
				String namingStrategy = directoryService.getProperty( application.getClientId(), user,
					"DisplayName" );
				if( namingStrategy != null ) {
					s = namingStrategy;
				}
			} catch( Exception e ) {
				// it's ok
			}
			userNamesCache.put( userId, s );
		}
		return s;
	}

	// ---
	// ---
	// ---

	private static class AlternativeHistoryManager implements HistoryManagerGuiFacade {

        /**
         * Maps each event to the next older one, so together with mostRecentEvent it forms a
         * singly linked chain walked by findLast.
         */
        private final Map<HistoryEvent,HistoryEvent> histEvents = new HashMap<>();
        private HistoryEvent mostRecentEvent = null;

        AlternativeHistoryManager( Document document ) {

            // Client id and datastore come from the document's own application, not from the
            // view's.
            Application sessionApplication = document.getApplication();

            EncodingManager encodingManager = EncodingManager.getInstance();

            // retrieve all entries related to this object

            Query query = new Query();
            query.setClientId( sessionApplication.getClientId() );
            query.setType( "Entry" );
            // Access control is off, so every entry stored for this document is read whatever the
            // session user's rights.
            query.setAccessControl( false );

            query.add( Query.exp( "Document", "=", new Value( document.createDocumentLink() ) ) );

            // Sorting by timestamp, millis and type, all descending, puts the newest entries first
            // and keeps entries of one event next to each other.
            query.descend( "Timestamp" );
            query.descend( "Millis" );
            query.descend( "Type" );

            Datastore datastore = sessionApplication.getDatastore( "History" );
            CollectionDocument entries = datastore.query( query );

            // identify single events

            CollectionDocument currEntries = new CollectionDocument( sessionApplication );
            HistoryEvent currEvent = null;
            DateTime currTimestamp = null;
            int currMillis = -1;
            // These start values are not compared, because the boundary check is skipped for the
            // very first entry.
            byte currType = 4;

            for( Document entry: entries ) {

                // in the course of a history event the timestamp does not change
                // so if timestamp changes to some different entries start a new history event
                // the events are ordered by timestamp so it does not matter if old timestamp
                // was earlier and the new might be a changed timestamp in a later history event

                if( currTimestamp != null ) { // not very first entry
                    // An event ends when timestamp, millis or type changes. For example, entries
                    // at (t, 120, 2), (t, 120, 2) and (t, 95, 2) form two events of two and one
                    // entries.
                    if( !currTimestamp.equals( entry.dateTimeValue( "Timestamp" ) ) ||
                        currMillis != entry.intValue( "Millis" ) ||
                        currType != (byte)entry.intValue( "Type" ) ) {

                        HistoryEvent event = new HistoryEvent( currEntries, encodingManager );
                        // The first completed group is the newest event; each later one is linked
                        // as the successor of the group before it.
                        if( mostRecentEvent == null ) {
                            mostRecentEvent = event;
                        } else {
                            histEvents.put( currEvent, event );
                        }
                        currEvent = event;
                        currEntries = new CollectionDocument( sessionApplication );

                    }
                }

                currEntries.addDocument( entry );

                currTimestamp = entry.dateTimeValue( "Timestamp" );
                currMillis = entry.intValue( "Millis" );
                currType = (byte)entry.intValue( "Type" );

            }

            // Flushes the last group. With no entries at all no event is created, mostRecentEvent
            // stays null and the classic grid shows no rows.
            if( currEntries.getDocumentCount() > 0 ) { // last event
                HistoryEvent event = new HistoryEvent( currEntries, encodingManager );
                if( mostRecentEvent == null ) {
                    mostRecentEvent = event;
                } else {
                    histEvents.put( currEvent, event );
                }
            }

        }

        /**
         * Starts the chain at the most recent event.
         */
        @Override
        public HistoryEvent findLast( Application sessionApplication, DocumentLink link ) {
            return findLast( sessionApplication, link, null );
        }

        /**
         * Both the application and the link are ignored. An event that is not in the map,
         * including the oldest, gives null.
         */
        @Override
        public HistoryEvent findLast( Application sessionApplication, DocumentLink link, HistoryEvent event ) {
            if( event == null ) {
                return mostRecentEvent;
            } else {
                return histEvents.get( event );
            }
        }

    }

	// ---
	// ---
	// ---

	public static class HistoryViewTimelineAction implements TimelineViewAction {

		/**
		 * Returns the same reference the view uses, tying this action to HistoryView.
		 */
		@Override
		public Gui5Ref getName() {
			return REF;
		}

		// ---

		@Override
		public String getIcon( ActionString actionString ) {
			// No icon is provided, so the icon is null.
			return null;
		}

		// ---

		@Override
		public LocalizeableObject getCaption( Application application, ActionString actionString ) {
			// The caption is a copy of CAPTION with the document's display name appended. If the
			// document cannot be loaded, the raw instance string is appended instead.
			LocalizedString caption = new LocalizedString( CAPTION );
			if( actionString != null ) {
				Gui5Ref ref = actionString.getRef();
				if( ref != null && ref.hasInstance() ) {
					try {
						DocumentLink link = new DocumentLink( ref.getInstance() );
						Document document = application.load( link );
						caption.append( document.getDisplayName() );
					} catch( Exception ex ) {
						caption.append( ref.getInstance() );
					}
				}
			}
			return caption;
		}

		// ---

		@Override
		public Area getArea( Areas areas, ActionString actionString ) {
			// No area is assigned; this returns null.
			return null;
		}

		// ---

		@Override
		public boolean getAccess( Application application, Gui5Ref ref, DocumentLink link ) {
			// Access is granted for every ref and link, without any check here.
			return true;
		}

		// ---

		@Override
		public Gui5EnabledView createView( Gui5Application application, Gui5Ref ref ) {
			// Loads the document named by the ref's instance and builds a view for it. A missing
			// instance or a failed load returns null instead of a view.
			Document document = null;
			if( ref != null && ref.hasInstance() ) {
				try {
					DocumentLink link = new DocumentLink( ref.getInstance() );
					document = application.load( link );
				} catch( Exception ex ) {
					return null;
				}
			}
			if( document != null ) {
				// The directory service is taken from the application for getUserName's
				// DisplayName lookup.
				DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
				return new HistoryView( application, document, directoryService );
			}
			return null;
		}

	}

}
