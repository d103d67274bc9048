/*
 * Provides a form-based editor for a report definition. The constructor copies the incoming
 * definition into a flattened working document through setDefinition, where each report column is
 * a group of values named by a suffix index (FieldName_0, Visible_0, Select_0 and so on). update()
 * then clears and rebuilds every on-screen component from that document. Action handlers change
 * the indexed values, such as moving, removing or inverting the selection, and then call update()
 * again. The columnCount field has to stay in step with the number of indexed columns.
 * translateReport swaps internal field names for localized captions, and user preferences remember
 * which optional column groups are shown.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.gui.DefaultViewCreator;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.Views;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.gui.view.LocalizeableComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.locale.DocumentCaptionPathProcessor;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizationException;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.SimpleTranslator;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.base.ReportDesignerCollections;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.definitionDatastore.ReportDefinitionDatastore;
import com.cyteto.v20.report.designer.Migration;
import com.cyteto.v20.report.designer.PreviewData;
import com.cyteto.v20.report.designer.ReportDesignerAdapter;
import com.cyteto.v20.report.designer.ReportDesignerView;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.SimpleIdGenerator;
import com.cyteto.v20.util.StringUtils;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The designer.
 */
public final class ReportDesigner extends View implements DefaultViewCreator, FormatChangeListener, ReportDesignerAdapter,
        Reporting, Views, ExtendedActionListener {

    /**
     * Number of indexed column groups in the working document. update, invert and firstSelected
     * loop from 0 up to this value, and down and bottom use columnCount - 1 as their upper limit.
     * setDefinition and afterToolbarAction set it again, and remove does so through
     * ReportUtils.validate. A stale value makes those loops skip columns or read indexes that no
     * longer exist.
     */
    private int columnCount = 0;

    /**
     * Preview source that is passed to the Migration helpers. When it is null, preview and
     * previewInFormat show a "No data found" error and do not try to render anything.
     */
    private PreviewData previewData;

    /**
     * Format used for previews. It starts as OutputFormat.DEFAULT, selectPreviewFormatOK replaces
     * it, and createView hands it on to every view it creates.
     */
    private OutputFormat previewFormat = OutputFormat.DEFAULT;

    /**
     * Receives every action command that actionPerformed does not handle itself. It is created
     * near the end of the constructor, after update(), and is bound to this instance.
     */
    private ActionListenerHelper actionHelper;

    /**
     * Translates internal field paths into localized captions for the definition's document type
     * and datastore. translateReport needs it, so the constructor has to build it before it calls
     * setDefinition.
     */
    private DocumentCaptionPathProcessor captionProc;

    /**
     * Passed unchanged to Migration.findAvailableFields from the constructor and from
     * createDefaultReport. No method in this class assigns it, so it stays null here.
     */
    private Collection<String> linkedFieldNames = null;

    /**
     * Passed unchanged to Migration.findAvailableFields together with linkedFieldNames. No method
     * in this class assigns it, so it stays null here.
     */
    private Collection<String> nonLinkedFieldNames = null;

    /**
     * Provides the aggregation and chart-data collection names used for the per-column selectors
     * in update. If the constructor receives null, it is looked up from the application before
     * update() first runs.
     */
    private ReportDesignerCollections collections;

    /**
     * Static generator shared by all designer instances, so that each instance draws a different
     * number for uniqueId.
     */
    private static final SimpleIdGenerator ids = new SimpleIdGenerator();




    /**
     * Userpref store for reportdesigner specific flags.
     */
    public final static String USERPREF_PREFIX = "report.designer";




    /**
     * Unique id.
     */
    private String uniqueId = "" + ids.newId();




    /**
     * User preferences.
     */
    private UserPreferences userPreferences;




    /**
     * True only when the application has the ReportImport module. update uses it to decide whether
     * the Import checkbox and the import columns may appear at all, whatever the stored ShowImport
     * flag says.
     */
    private boolean allowImport = false;




    /**
     * Creates an instance with no application and no document. Such an instance is only useful as
     * a DefaultViewCreator, because createView reads nothing from it except previewFormat and
     * previewData.
     */
    public ReportDesigner() {
        super( (Application) null );
    }




    /**
     * @param application
     * @param collections The Reportdesigner collections (ChartTypes etc.).
     */
    public ReportDesigner( final Application application, final ReportDesignerCollections collections,
                           final Document document, final PreviewData previewData, final OutputFormat previewFormat ) {

        // The View first holds the incoming document. setDefinition below replaces it with a
        // flattened copy, so from then on getDocument() and the local variable document refer to
        // different objects.
        super( document );

        // This is read once at construction. A later change to the module set has no effect on an
        // open designer.
        this.allowImport = application.hasModule( "ReportImport" );

        // These fields must be set before update() runs, because update() uses collections for the
        // aggregation and chart-data selectors.
        this.collections = collections;
        this.previewData = previewData;
        this.previewFormat = previewFormat;

        setSupportGui4( false );
        setWarnUnsavedData( true );

        // The incoming definition is brought up to date before its DocumentType and Datastore
        // values are read for the caption processor and the field lookup.
        ReportUtils.autoUpdate( document );

        // captionProc is built before setDefinition because setDefinition calls translateReport,
        // which uses it. The datastore name comes from ReportUtils.getDatastoreName, which also
        // receives the preview data.
        captionProc = new DocumentCaptionPathProcessor(
                document.stringValue( "DocumentType" ),
                new SimpleTranslator( application ),
                ReportUtils.getDatastoreName( document.stringValue( "Datastore" ), application, previewData ) );

        // Remove action properties:
        document.removeProperty( "Action_CreateDefaultReport" );
        // These toolbar action properties are removed from the original document, so none of them
        // is carried into the copy that setDefinition makes a few lines later.
        document.removeProperty( "Action_ShowAvailableReports" );
        document.removeProperty( "Action_CreateBlock" );
        document.removeProperty( "Action_ShowBlocks" );

        // Undo changes made by the template:
        DocumentTemplate template = document.getTemplate();

        // AfterUpdate is removed only when the document has a template and that template does not
        // define AfterUpdate itself. If there is no template, or the template does define it, the
        // property stays.
        if (template != null && template.getProperty( "AfterUpdate" ) == null) {
            document.removeProperty( "AfterUpdate" );
        }

        // The structure check runs on the original document before it is flattened, so the copy is
        // made from a checked source.
        document.checkStructure( true, false );

        // From here on getDocument() returns the flattened copy. The later uses of the local
        // variable document, such as getType, getCaption and getNames(document), still read the
        // original.
        setDefinition( document );

        // The window caption is the localized word "ReportDesigner", a space, and the document's
        // own caption, which is left untranslated.
        setCaption( Loc.name( "ReportDesigner" ).append(
                " ", Loc.untranslated( document.getCaption( false ) ) ) );

        // A fresh list is built from the application collection, so adding the current type below
        // does not change the source collection object.
        ValueList availableDocumentTypes = new ValueList(
                application.getCollectionManager().getCollection(
                        "AvailableDocumentTypes" ) );

        // The definition's own document type is added if it is missing, so the DocumentType
        // selector can still show a type that is not in the application's available list.
        if (!availableDocumentTypes.contains( new Value( document.getType() ) )) {
            availableDocumentTypes.add( document.getValue( "DocumentType" ) );
        }

        // The key is the application's string form followed by "Report_AvailableDocumentTypes".
        // The DocumentType field in update builds exactly the same key, so the two must stay
        // identical.
        application.getCollectionManager().setCollection(
                application + "Report_AvailableDocumentTypes", availableDocumentTypes );

        // update indentifier string list:
        Migration.findAvailableFields( application, previewData, this, uniqueFieldsCollectionName(),
                                 getNames( document ), this.linkedFieldNames, this.nonLinkedFieldNames );

        // Only when the multi-currency module is present is the
        // "Report_AvailableCurrencyDateSources" collection filled, which is the collection the
        // CurrencyDateSource selector uses. update shows that selector under the same module
        // check.
        if (application.hasModule( "MultiCurrency2" )) {
            Migration.findAvailableCurrencyDateSources( application,
                                                        document.stringValue( "Datastore" ),
                                                        document.stringValue( "DocumentType" ),
                                                        "Report_AvailableCurrencyDateSources" );
        }

        // Fallback for callers that pass no collections. It runs before update(), which
        // dereferences collections whenever ShowData is on.
        if (collections == null) {
            this.collections = application.getComponentOfType( ReportDesignerCollections.class );
        }

        // The paper size list lives in the server-wide collection manager and is created only when
        // missing. The first designer opened fills it, and every later designer reuses it.
        if (Server.getServerCollectionManager().getCollection(
                null, "Report_PaperSizes" ) == null) {

            // The order of the additions below is the order offered by the PaperSize selector on
            // the Layout tab.
            ValueList collection = new ValueList();

            collection.add( Value.create( "A0" ) );
            collection.add( Value.create( "A1" ) );
            collection.add( Value.create( "A2" ) );
            collection.add( Value.create( "A3" ) );
            collection.add( Value.create( "A4" ) );
            collection.add( Value.create( "A5" ) );
            collection.add( Value.create( "A6" ) );
            collection.add( Value.create( "A7" ) );
            collection.add( Value.create( "A8" ) );
            collection.add( Value.create( "A9" ) );
            collection.add( Value.create( "A10" ) );
            collection.add( Value.create( "B0" ) );
            collection.add( Value.create( "B1" ) );
            collection.add( Value.create( "B2" ) );
            collection.add( Value.create( "B3" ) );
            collection.add( Value.create( "B4" ) );
            collection.add( Value.create( "B5" ) );
            collection.add( Value.create( "Letter" ) );
            collection.add( Value.create( "Note" ) );
            collection.add( Value.create( "Legal" ) );
            collection.add( Value.create( "Halfletter" ) );
            collection.add( Value.create( "Ledger" ) );
            collection.add( Value.create( "11x17" ) );

            // The list is stored under the key that the PaperSize field in update reads.
            Server.getServerCollectionManager().setCollection(
                    "Report_PaperSizes", collection );
        }

        // The icon is set before update() builds the components.
        setIcon( "reportdesigner" );

        // First full build of the form. It needs collections, captionProc and the flattened
        // document, which are all prepared above.
        update();

        // The helper is bound to this instance, and the view registers itself as its own action
        // listener, so every button command arrives in actionPerformed.
        actionHelper = new ActionListenerHelper( this );
        setActionListener( this );

        // Determine hint & confirm button merge:

        String prefName = USERPREF_PREFIX + ".confirm-button-hint-shown";

        // The preference key is "report.designer.confirm-button-hint-shown". A missing or false
        // value means the merged-button hint has not been shown yet.
        Value confirmButtonHintShown = getUserPreferences().get( prefName );


        // The hint is shown once per user. Afterwards the preference is set to true and this
        // branch is skipped in later sessions.
        if (J.isNull( confirmButtonHintShown ) || !confirmButtonHintShown.booleanValue()) {

            showInfo( new LocalizedString( "Report", "Please not that the buttons for 'More fields' and 'Confirm formula' have been merged into one." ) );

            // The preference is written only after the info message has been issued.
            getUserPreferences().set( prefName, new Value( true ) );
        }
    }




    /**
     * Reads the boolean preference "report.designer." plus the flag name and returns defaultValue
     * when nothing is stored. For example, getFlag("ShowData", true) looks up
     * "report.designer.ShowData" and returns true if that key is absent.
     */
    private boolean getFlag( String flag, boolean defaultValue ) {

        Value value = getUserPreferences().get( USERPREF_PREFIX + "." + flag );

        if ( J.isNull( value ) ) {
            return defaultValue;
        } else {
            return value.booleanValue();
        }
    }




    /**
     * Writes the boolean under the same key layout that getFlag reads, so setFlag("ShowFormat", x)
     * followed by getFlag("ShowFormat", y) returns x.
     */
    private void setFlag( String flag, boolean value ) {

        getUserPreferences().set( USERPREF_PREFIX + "." + flag, new Value( value ) );
    }




    /**
     * The preferences component is fetched from the application on first use and then cached for
     * the lifetime of the designer.
     */
    private UserPreferences getUserPreferences() {

        if ( userPreferences == null ) {
            userPreferences = application
                    .getComponentOfType( UserPreferences.class );
        }

        return userPreferences;
    }




    /**
     * Throws away every component and rebuilds the whole form from the current document. Every
     * handler that changes column order, column count or visibility flags calls this afterwards.
     * It lays out the toolbar and tabs, then the fixed per-tab rows, then the action bar, and
     * finally one row per indexed column, plus an extra formula row where needed.
     */
    private void update() {

        Document document = getDocument();

        // The selected tab index is remembered before clear() destroys the tab component, so the
        // user's tab can be selected again after the rebuild.
        int selectedTab = getTabs().getSelectedTabIndex();

        // Update columns:

        clear();

        // The spacing is set again after clear(), before anything is added.
        setComponentSpacing( 1 );

        VisualConfig visualConfig = application.getComponentOfType( VisualConfig.class );
        // The field selector width is one and a half times the theme's default selection width,
        // truncated to an int. For example, 100 gives 150 and 101 gives 151, because 151.5 is cut
        // down.
        int selectionWidth = (int) ( visualConfig.getDefaultSelectionWidth() * 1.5 );
        Color shaded1 = visualConfig.getThemeDefault();
        Color shaded2 = visualConfig.getThemeDark();
        Color listHeader = visualConfig.getListHeaderColor();

        // Create tabs:

        boolean chartReportModule = application.hasModule( "ChartReport" );

        // The tab list always starts with Common, Layout and CSV and always ends with Misc. The
        // extra tab is added only when the system property ooreport is exactly "1", and Diagram
        // only with the ChartReport module.
        String allTabNames = "Common,Layout,CSV";

        String ooreport = System.getProperty( "ooreport" );

        if (!J.isEmpty( ooreport )) {
            if (ooreport.equals( "1" )) {
                allTabNames += ",OpenOffice";
            }
        }

        if (chartReportModule) {
            allTabNames += ",Diagram";
        }

        allTabNames += ",Misc";

        // The tab list is written into the document on every rebuild, and it is the value handed
        // to the Tabs component below.
        document.setProperty( "Tabs", Value.create( allTabNames ) );

        //------------------------------------------------------------------------------------------------------------------------

        int row = 0;

        // The toolbar takes the full 15-column width of row 0. It is given the whole tab list so
        // that it appears on every tab.
        ViewComponent c = createViewComponent(
                        (byte) 5, "Toolbar", 0, row, 15, 1, allTabNames );
        c.setBackgroundColor( shaded2 );

        // row goes from 0 to 2, which leaves row 1 empty between the toolbar and the tab strip.
        row+=2;

        // The tab strip sits on row 2 and spans the full width on every tab.
        c = createViewComponent(
                        (byte) 6, "Tabs", 0, row, 15, 1, allTabNames );
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;
        // startRow (3 after the steps above) is the first content row. Each tab section sets row
        // back to it, so the Misc, Common, Layout, CSV, extra and Diagram sections start on the
        // same line, each within its own tab.
        int startRow = row;

        // Misc tab: a translated label in column 0, three columns wide, and the bound field from
        // column 1, eleven columns wide. The rows below follow the same pattern.
        c = createViewComponent(
                        (byte) 1, "Label_Datastore", 0, row, 3, 1, "Misc" );
        c.setBackgroundColor( shaded1 );
        ((LabelComponent) c).setCaption( "Datastore" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "Datastore", 1, row, 11, 1, "Misc" );
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        // BulkOptimizer and BulkSize rows follow the Datastore row on the Misc tab. Their values
        // are among those copied by setDefinition.
        c = createViewComponent( (byte) 1, "Label_BulkOptimizer", 0, row, 3, 1, "Misc" );
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "BulkOptimizer" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent( (byte) 3, "BulkOptimizer", 1, row, 11, 1, "Misc" );
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        // The third and last Misc row.
        c = createViewComponent( (byte) 1, "Label_BulkSize", 0, row, 3, 1, "Misc" );
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "BulkSize" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        // After this field the Misc section is complete. The row++ that follows is immediately
        // overridden by the reset to startRow.
        c = createViewComponent( (byte) 3, "BulkSize", 1, row, 11, 1, "Misc" );
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------

        row++;

        // The Common tab's settings table starts on startRow as well, because it is on a different
        // tab from the Misc rows above.
        row = startRow;

        TableComponent table;
        // The Common settings are placed inside a nested table. From here on, positions come from
        // Geometry.next() and newLine() within that table, not from absolute rows.
        table = addTable( "CommonFields", new Geometry( 15, 1, 0, row ), (String) null, "Common" );
        table.setComponentSpacing( 3 );
        table.setBackgroundColor( shaded1 );

        Geometry g = new Geometry();
        Geometry gs;

        // Only the Name label is drawn in red, which sets it apart from the other Common settings
        // labels.
        c = addLabel( g, "Name", table );
        c.setBackgroundColor( shaded1 );
        c.setForegroundColor( Color.RED );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        // Each settings row consists of a label, then next() for its field, then newLine() before
        // the following row.
        g = g.next();
        c = addField( g, "Name", table );
        c.setBackgroundColor( shaded1 );

        g = g.newLine();

        c = addLabel( g, "Title", table );
        c.setBackgroundColor( shaded1 );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        g = g.next();
        c = addField( g, "Title", table );
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------

        g = g.newLine();

        c = addLabel( g, "DocumentType", table );
        c.setBackgroundColor( shaded1 );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        g = g.next();

        // The DocumentType selector uses the application-prefixed collection that the constructor
        // filled, including the definition's own type if it was missing.
        c = addField( g, "DocumentType", table );
        c.setBackgroundColor( shaded1 );
        (( FieldComponent ) c).setCollection(
                application + "Report_AvailableDocumentTypes" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );
        (( LocalizeableComponent ) c).setCaptionsCategory( "Document" );

        //------------------------------------------------------------------------------------------------------------------------

        g = g.newLine();

        // The Time interval row holds a nested sub-table for Period, PeriodStart and PeriodEnd,
        // and after it the Interval selector on the next line.
        c = addLabel( g, "Time interval", table );
        c.setBackgroundColor( shaded1 );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        g = g.next();
        // The sub-table sits in the value column of the Time interval row, with no spacing or
        // padding, so its three fields appear as a single cell.
        TableComponent subTable = addTable( "CommonFields_Figures", g, table );
        subTable.setComponentSpacing( 0 );
        subTable.setComponentPadding( 0 );
        subTable.setBackgroundColor( shaded1 );

        // g already moves to the next line here. Period, PeriodStart and PeriodEnd are positioned
        // with the separate geometry gs inside the sub-table.
        g = g.newLine();
        gs = new Geometry();

        // Period:

        c = addField( gs, "Period", subTable );
        (( FieldComponent ) c).setCollection( "ChartPeriods" );
        (( LocalizeableComponent ) c).setCaptionsCategory( "Value.ChartPeriod" );
        // The period fields are not opaque, so the shaded sub-table background shows through.
        c.setOpaque( false );
        (( LocalizeableComponent ) c).setAutoTranslate( true );
        // List mode is turned on for the Period selector only.
        c.setListMode( true );

        gs = gs.next();
        // A spacer of width "4" separates Period from PeriodStart. The same spacer is used before
        // PeriodEnd.
        addSpace( gs, subTable ).setWidth( "4" );

        gs = gs.next();

        c = addField( gs, "PeriodStart", subTable );
        c.setOpaque( false );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        gs = gs.next();
        addSpace( gs, subTable ).setWidth( "4" );

        gs = gs.next();

        c = addField( gs, "PeriodEnd", subTable );
        c.setOpaque( false );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        gs = gs.next();

        // g was moved to a new line earlier, so next() puts Interval in the value column of the
        // line below the period sub-table, directly under it.
        g = g.next();
        c = addField( g, "Interval", table );
        (( FieldComponent ) c).setCollection( "TimeInterval" );
        (( LocalizeableComponent ) c).setCaptionsCategory( "Value.Period" );
        c.setOpaque( false );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        //------------------------------------------------------------------------------------------------------------------------

        g = g.newLine();

        c = addLabel( g, "Max figures age", table );
        c.setBackgroundColor( shaded1 );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        g = g.next();

        // MaxAge is the last Common row that is always shown.
        c = addField( g, "MaxAge", table );
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------

        g = g.newLine();


        // The Currency and CurrencyDateSource rows are added under the same module check as the
        // constructor's currency-date-source lookup.
        if (application.hasModule( "MultiCurrency2" )) {
            c = addLabel( g, "Currency", table );
            c.setBackgroundColor( shaded1 );
            (( LocalizeableComponent ) c).setAutoTranslate( true );

            g = g.next();

            // Currency choices come from a query named "Currencies", not from a collection.
            c = addField( g, "Currency", table );
            (( FieldComponent ) c).setQuery( "Currencies" );
            c.setOpaque( false );

            g = g.newLine();

            c = addLabel( g, "CurrencyDateSource", table );
            (( LocalizeableComponent ) c).setAutoTranslate( true );

            g = g.next();

            // CurrencyDateSource reads the collection that the constructor filled with
            // Migration.findAvailableCurrencyDateSources.
            c = addField( g, "CurrencyDateSource", table );
            (( FieldComponent ) c)
                    .setCollection( "Report_AvailableCurrencyDateSources" );
            (( FieldComponent ) c).setCaptionsCategory( "Document" );

            g = g.newLine();
        }

        //------------------------------------------------------------------------------------------------------------------------
        // Layout tab:
        //------------------------------------------------------------------------------------------------------------------------

        row++;

        // endRow is startRow + 1 (4 with the rows above), because the Common settings sit in one
        // table row. The separator, the action bar and the field table are placed from this row
        // downward.
        int endRow = row;
        // The Layout rows start again at startRow. They are on their own tab, so they do not
        // collide with the Common table.
        row = startRow;

        // ------------------------------------------------------------------------------------------------------

        c = createViewComponent(
                        (byte) 1, "Label_ReportPageBreak", 0, row, 3, 1, "Layout" );
        // Every Layout row puts a translated label in column 0, three wide, and the field from
        // column 1, twelve wide. Each row++ below moves one line further down.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "PageBreak" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "ReportPageBreak", 1, row, 12, 1, "Layout" );
        // ReportPageBreak is the report-level page break setting and is separate from the
        // per-column PageBreak_i fields in the field table.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_LinesPerPage", 0, row, 3, 1, "Layout" );
        // The labels on this tab use the value name as their caption key, and setAutoTranslate
        // localizes it.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "LinesPerPage" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "LinesPerPage", 1, row, 12, 1, "Layout" );
        // A field spanning twelve columns, the same as every other Layout field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_PageCounter", 0, row, 3, 1, "Layout" );
        // PageCounter label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "PageCounter" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "PageCounter", 1, row, 12, 1, "Layout" );
        // PageCounter field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_HideSpaces", 0, row, 3, 1, "Layout" );
        // HideSpaces label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "HideSpaces" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "HideSpaces", 1, row, 12, 1, "Layout" );
        // HideSpaces field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_ShowTitle", 0, row, 3, 1, "Layout" );
        // ShowTitle label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "ShowTitle" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "ShowTitle", 1, row, 12, 1, "Layout" );
        // ShowTitle field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_ShowAutoringInformation", 0, row, 3, 1, "Layout" );
        // The caption key "ShowAutoringInformation" must match the value name that setDefinition
        // copies, which uses the same spelling.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "ShowAutoringInformation" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "ShowAutoringInformation", 1, row, 12, 1, "Layout" );
        // ShowAutoringInformation field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_SumsOnly", 0, row, 3, 1, "Layout" );
        // SumsOnly label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "SumsOnly" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "SumsOnly", 1, row, 12, 1, "Layout" );
        // SumsOnly field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_GroupMode", 0, row, 3, 1, "Layout" );
        // GroupMode label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "GroupMode" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "GroupMode", 1, row, 12, 1, "Layout" );
        // GroupMode field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;


        c = createViewComponent(
                        (byte) 1, "Label_ShowSubTotals", 0, row, 3, 1, "Layout" );
        // The label is named and captioned ShowSubTotals, but the field next to it is bound to the
        // value SubTotals. setDefinition copies both ShowSubTotals and SubTotals.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "ShowSubTotals" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "SubTotals", 1, row, 12, 1, "Layout" );
        (( FieldComponent ) c).setCollection( "ShowSums" );
        (( LocalizeableComponent ) c).setCaptionsCategory( "Value.ShowSums" );
        // SubTotals and Totals both draw their choices from the "ShowSums" collection with the
        // "Value.ShowSums" caption category.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;


        c = createViewComponent(
                        (byte) 1, "Label_ShowTotals", 0, row, 3, 1, "Layout" );
        // Same pairing as above: the ShowTotals label and the field bound to Totals.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "ShowTotals" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "Totals", 1, row, 12, 1, "Layout" );
        (( FieldComponent ) c).setCollection( "ShowSums" );
        (( LocalizeableComponent ) c).setCaptionsCategory( "Value.ShowSums" );
        // Totals field background.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_ShowIndex", 0, row, 3, 1, "Layout" );
        // ShowIndex label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "ShowIndex" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "ShowIndex", 1, row, 12, 1, "Layout" );
        // ShowIndex field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_ShowIdAsLink", 0, row, 3, 1, "Layout" );
        // ShowIdAsLink label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "ShowIdAsLink" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "ShowIdAsLink", 1, row, 12, 1, "Layout" );
        // ShowIdAsLink field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_ShowHeader", 0, row, 3, 1, "Layout" );
        // ShowHeader label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "ShowHeader" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "ShowHeader", 1, row, 12, 1, "Layout" );
        // ShowHeader field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_ReportHeader", 0, row, 3, 1, "Layout" );
        // The report header and footer rows come before the page header and footer rows.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Report Header" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "ReportHeader", 1, row, 12, 1, "Layout" );
        // ReportHeader field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_ReportFooter", 0, row, 3, 1, "Layout" );
        // ReportFooter label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Report Footer" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "ReportFooter", 1, row, 12, 1, "Layout" );
        // ReportFooter field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_PageHeader", 0, row, 3, 1, "Layout" );
        // PageHeader label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Page Header" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "PageHeader", 1, row, 12, 1, "Layout" );
        // PageHeader field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_PageFooter", 0, row, 3, 1, "Layout" );
        // PageFooter label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Page Footer" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "PageFooter", 1, row, 12, 1, "Layout" );
        // PageFooter field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_DefaultFont", 0, row, 3, 1, "Layout" );
        // DefaultFont label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Default Font" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "DefaultFont", 1, row, 12, 1, "Layout" );
        (( FieldComponent ) c ).setCollection( "ReportFonts" );
        // DefaultFont and SumsFont both offer the "ReportFonts" collection.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_DefaultFontSize", 0, row, 3, 1, "Layout" );
        // DefaultFontSize label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Default Font Size" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "DefaultFontSize", 1, row, 12, 1, "Layout" );
        // DefaultFontSize field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_TitleFontSize", 0, row, 3, 1, "Layout" );
        // TitleFontSize label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Title Font Size" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "TitleFontSize", 1, row, 12, 1, "Layout" );
        // TitleFontSize field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_HeaderBackgroundColor", 0, row, 3, 1, "Layout" );
        // HeaderBackgroundColor label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Header BackgroundColor" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        // The value's SubType is set to "COLOR" on the document during every rebuild, just before
        // the component for it is created. The same is done for the other color settings below.
        document.setProperty( "HeaderBackgroundColor", "SubType", new Value( "COLOR" ) );

        c = createViewComponent(
                        (byte) 3, "HeaderBackgroundColor", 1, row, 12, 1, "Layout" );
        // HeaderBackgroundColor field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_HeaderForegroundColor", 0, row, 3, 1, "Layout" );
        // HeaderForegroundColor label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Header ForegroundColor" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        // The foreground color also gets SubType "COLOR" before its component is created.
        document.setProperty( "HeaderForegroundColor", "SubType", new Value( "COLOR" ) );

        c = createViewComponent(
                        (byte) 3, "HeaderForegroundColor", 1, row, 12, 1, "Layout" );
        // HeaderForegroundColor field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_SumsBold", 0, row, 3, 1, "Layout" );
        // SumsBold label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Sums Bold" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "SumsBold", 1, row, 12, 1, "Layout" );
        // SumsBold field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_SumsItalic", 0, row, 3, 1, "Layout" );
        // SumsItalic label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Sums Italic" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "SumsItalic", 1, row, 12, 1, "Layout" );
        // SumsItalic field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_SumsBackgroundColor", 0, row, 3, 1, "Layout" );
        // SumsBackgroundColor label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Sums BackgroundColor" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        // SumsBackgroundColor gets SubType "COLOR" as well.
        document.setProperty( "SumsBackgroundColor", "SubType", new Value( "COLOR" ) );

        c = createViewComponent(
                        (byte) 3, "SumsBackgroundColor", 1, row, 12, 1, "Layout" );
        // SumsBackgroundColor field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_SumsForegroundColor", 0, row, 3, 1, "Layout" );
        // SumsForegroundColor label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Sums ForegroundColor" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        // SumsForegroundColor gets SubType "COLOR" as well.
        document.setProperty( "SumsForegroundColor", "SubType", new Value( "COLOR" ) );

        c = createViewComponent(
                        (byte) 3, "SumsForegroundColor", 1, row, 12, 1, "Layout" );
        // SumsForegroundColor field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_SumsFont", 0, row, 3, 1, "Layout" );
        // SumsFont label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Sums Font" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "SumsFont", 1, row, 12, 1, "Layout" );
        (( FieldComponent ) c ).setCollection( "ReportFonts" );
        // SumsFont field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_SumsFontSize", 0, row, 3, 1, "Layout" );
        // SumsFontSize label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Sums Font Size" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "SumsFontSize", 1, row, 12, 1, "Layout" );
        // SumsFontSize field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_AlternativeBackgroundColor", 0, row, 3, 1, "Layout" );
        // AlternativeBackgroundColor label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Alternative BackgroundColor" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        // AlternativeBackgroundColor is the fifth and last value on this tab that gets SubType
        // "COLOR".
        document.setProperty( "AlternativeBackgroundColor", "SubType", new Value( "COLOR" ) );

        c = createViewComponent(
                        (byte) 3, "AlternativeBackgroundColor", 1, row, 12, 1, "Layout" );
        // AlternativeBackgroundColor field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_WrapTextInCells", 0, row, 3, 1, "Layout" );
        // WrapTextInCells label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Wrap Text in cells (XLS)" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "WrapTextInCells", 1, row, 12, 1, "Layout" );
        // WrapTextInCells field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_FixHeader", 0, row, 3, 1, "Layout" );
        // FixHeader label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Fix header (XLS)" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "FixHeader", 1, row, 12, 1, "Layout" );
        // FixHeader field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_FormatValue", 0, row, 3, 1, "Layout" );
        // FormatValue label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Format internal values (XLS)" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "FormatValue", 1, row, 12, 1, "Layout" );
        // FormatValue field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_PaperSize", 0, row, 3, 1, "Layout" );
        // PaperSize label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Paper Size" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "PaperSize", 1, row, 12, 1, "Layout" );
        (( FieldComponent ) c ).setCollection( "Report_PaperSizes" );
        // The PaperSize choices come from the server-wide "Report_PaperSizes" list that the
        // constructor creates when it is missing.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_LandscapeMode", 0, row, 3, 1, "Layout" );
        // LandscapeMode label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Landscape Mode" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "LandscapeMode", 1, row, 12, 1, "Layout" );
        // LandscapeMode field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_CollectionDisplay", 0, row, 3, 1, "Layout" );
        // CollectionDisplay label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "CollectionDisplay" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "CollectionDisplay", 1, row, 12, 1, "Layout" );
        // CollectionDisplay field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_ClassicDurationFormat", 0, row, 3, 1, "Layout" );
        // ClassicDurationFormat label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Classic Duration Format" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "ClassicDurationFormat", 1, row, 12, 1, "Layout" );
        // ClassicDurationFormat field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_ShowEmptyTables", 0, row, 3, 1, "Layout" );
        // ShowEmptyTables label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "ShowEmptyTables" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "ShowEmptyTables", 1, row, 12, 1, "Layout" );
        // ShowEmptyTables is the last Layout row.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        // CSV tab:
        //------------------------------------------------------------------------------------------------------------------------

        row = startRow;

        // The CSV tab starts again at startRow. Its four rows bind the CSV_ values that
        // setDefinition copies.
        c = createViewComponent(
                        (byte) 1, "Label_CSVValueSeparator", 0, row, 3, 1, "CSV" );
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Separator" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        // CSV_ValueSeparator field.
        c = createViewComponent(
                        (byte) 3, "CSV_ValueSeparator", 1, row, 12, 1, "CSV" );
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_CSV_CollectionSeparator", 0, row, 3, 1, "CSV" );
        // The CSV_CollectionSeparator value is shown with the caption "ListSeparator".
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "ListSeparator" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "CSV_CollectionSeparator", 1, row, 12, 1, "CSV" );
        // CSV_CollectionSeparator field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_CSV_ReplaceLineFeeds", 0, row, 3, 1, "CSV" );
        // CSV_ReplaceLineFeeds label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "ReplaceLineFeeds" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "CSV_ReplaceLineFeeds", 1, row, 12, 1, "CSV" );
        // CSV_ReplaceLineFeeds field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_CSV_UseAlwaysQuotes", 0, row, 3, 1, "CSV" );
        // CSV_UseAlwaysQuotes label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "UseAlwaysQuotes" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "CSV_UseAlwaysQuotes", 1, row, 12, 1, "CSV" );
        // CSV_UseAlwaysQuotes field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        // OpenOffice tab:
        //------------------------------------------------------------------------------------------------------------------------

        row = startRow;

        // These rows are created on every rebuild, even when the ooreport property left their tab
        // out of the Tabs list.
        c = createViewComponent(
                        (byte) 1, "Label_OpenOffice_Template", 0, row, 3, 1, "OpenOffice" );
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "OpenOffice template" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "OpenOffice_Template", 1, row, 12, 1, "OpenOffice" );
        // Template field of the extra tab.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_OpenOffice_OutputFormat", 0, row, 3, 1, "OpenOffice" );
        // OutputFormat label of the extra tab.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "OutputFormat" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "OpenOffice_OutputFormat", 1, row, 12, 1, "OpenOffice" );
        (( FieldComponent ) c ).setCollection( "Printing_OutputMode" );
        // The output format selector offers the "Printing_OutputMode" collection.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_OpenOffice_TableName", 0, row, 3, 1, "OpenOffice" );
        // TableName label of the extra tab.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "OpenOffice_TableName" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "OpenOffice_TableName", 1, row, 12, 1, "OpenOffice" );
        // TableName field of the extra tab.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        // Diagram tab:
        //------------------------------------------------------------------------------------------------------------------------

        row = startRow;

        // The Diagram rows are created on every rebuild, even when the ChartReport module left
        // their tab out of the Tabs list.
        c = createViewComponent(
                        (byte) 1, "Label_ChartType", 0, row, 3, 1, "Diagram" );
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Chart type" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "ChartType", 1, row, 12, 1, "Diagram" );
        (( FieldComponent ) c ).setCollection( "ReportDesigner_ChartTypes" );
        // Chart type choices come from the "ReportDesigner_ChartTypes" collection.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_ChartFileFormat", 0, row, 3, 1, "Diagram" );
        // File format label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "File format" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "ChartFileFormat", 1, row, 12, 1, "Diagram" );
        (( FieldComponent ) c ).setCollection( "ReportDesigner_ChartFileFormats" );
        // Chart file format choices come from the "ReportDesigner_ChartFileFormats" collection.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_ChartWidth", 0, row, 3, 1, "Diagram" );
        // Width label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Width" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "ChartWidth", 1, row, 12, 1, "Diagram" );
        // ChartWidth field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_ChartHeight", 0, row, 3, 1, "Diagram" );
        // Height label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Height" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "ChartHeight", 1, row, 12, 1, "Diagram" );
        // ChartHeight field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_ChartLegend", 0, row, 3, 1, "Diagram" );
        // Legend label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "Legend" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "ChartLegend", 1, row, 12, 1, "Diagram" );
        // ChartLegend field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_ShowSubTotalsInCharts", 0, row, 3, 1, "Diagram" );
        // ShowSubTotalsInCharts label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "ShowSubTotalsInCharts" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "ShowSubTotalsInCharts", 1, row, 12, 1, "Diagram" );
        // ShowSubTotalsInCharts field.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        row++;

        c = createViewComponent(
                        (byte) 1, "Label_ShowTotalsInCharts", 0, row, 3, 1, "Diagram" );
        // ShowTotalsInCharts label.
        c.setBackgroundColor( shaded1 );
        (( LabelComponent ) c).setCaption( "ShowTotalsInCharts" );
        (( LocalizeableComponent ) c).setAutoTranslate( true );

        c = createViewComponent(
                        (byte) 3, "ShowTotalsInCharts", 1, row, 12, 1, "Diagram" );
        // ShowTotalsInCharts is the last Diagram row.
        c.setBackgroundColor( shaded1 );

        //------------------------------------------------------------------------------------------------------------------------
        // Tab independent elements:
        //------------------------------------------------------------------------------------------------------------------------

        row = endRow;

        // The separator on the Common tab is named from its row, so with startRow 3 it becomes
        // "Label_Sep_4".
        c = createViewComponent( (byte) 1, "Label_Sep_" + row, 0, row, 15, 1, "Common" );
        (( LabelComponent ) c).setCaption( "<hr>" );

        // The action bar goes on the line under the separator.
        row++;

        // The nested table for the action buttons and the visibility checkboxes is placed at
        // column 0, five wide, on the Common tab only.
        c = add( (byte) 7, "ActionAndButtonTable", new Geometry( 5, 1, 0, row ), null, "Common" );
        (( TableComponent ) c).setComponentSpacing( 2 );

        // gb starts one column to the left of the table origin. Every control in the bar is placed
        // with gb = gb.next(), so the controls follow one another in the order they are added.
        Geometry gb = new Geometry( 1, 1, -1, 0 );

        // These commands are not prefixed with More_ or ValueBasedFormat_, so actionPerformed
        // passes them to actionHelper. The class has matching handler methods: remove, invert,
        // top, up, down, bottom and reloadFlags.
        c = addButton( gb = gb.next(), null, "remove_b1_lightgray_16.gif", "Remove", "actionEvent:Remove" ,"ActionAndButtonTable" );
        // Invert flips every Select_ checkbox at once. See invert().
        c = addButton( gb = gb.next(), null, "invert_b1_lightgray_16.gif", "Invert", "actionEvent:Invert", "ActionAndButtonTable" );

        // A spacer of width "15" separates the selection buttons from the move buttons.
        c = addSpace( gb = gb.next(), "ActionAndButtonTable" );
        c.setWidth( "15" );

        // The four move buttons act on the selected column block and then rebuild the form.
        c = addButton( gb = gb.next(), null, "scroll_top_b1_lightgray_16.gif", "Top", "actionEvent:Top", "ActionAndButtonTable" );
        // Up button.
        c = addButton( gb = gb.next(), null, "scroll_up_b1_lightgray_16.gif", "Up", "actionEvent:Up", "ActionAndButtonTable" );
        // Down button.
        c = addButton( gb = gb.next(), null, "scroll_down_b1_lightgray_16.gif", "Down", "actionEvent:Down", "ActionAndButtonTable" );
        // Bottom button.
        c = addButton( gb = gb.next(), null, "scroll_bottom_b1_lightgray_16.gif", "Bottom", "actionEvent:Bottom", "ActionAndButtonTable" );

        // A wider spacer of width "40" comes before the Show checkboxes.
        c = addSpace( gb = gb.next(), "ActionAndButtonTable" );
        c.setWidth( "40" );

        // Create flags:

        if (!document.has( "ShowData" )) {

            // Set "virtual" properties to create them:

            byte state = document.getState();

            // The document has no ShowData value yet, so this is the first build: the five flags
            // are seeded from the user's preferences. ShowData defaults to true and the other four
            // default to false. The document state is captured before the additions and restored
            // afterwards.
            document.addValue( "ShowData", new Value( getFlag( "ShowData", true ) ) );
            // ShowDiagram defaults to false.
            document.addValue( "ShowDiagram", new Value( getFlag( "ShowDiagram", false ) ) );
            // ShowFormat defaults to false.
            document.addValue( "ShowFormat", new Value( getFlag( "ShowFormat", false ) ) );
            // ShowFigure defaults to false.
            document.addValue( "ShowFigure", new Value( getFlag( "ShowFigure", false ) ) );
            // ShowImport is seeded even without the import module, but allowImport still gates its
            // use further down.
            document.addValue( "ShowImport", new Value( getFlag( "ShowImport", false ) ) );

            // Restoring the captured state keeps these five added values from leaving the document
            // in a different state than before.
            document.setState( state );

        } else {

            // On later builds the checkbox values already live in the document, and they are saved
            // to the preferences so the next designer opens with the same column groups.
            setFlag( "ShowData", document.booleanValue( "ShowData" ) );
            // ShowDiagram saved to preferences.
            setFlag(  "ShowDiagram", document.booleanValue( "ShowDiagram" ) );
            // ShowFormat saved to preferences.
            setFlag( "ShowFormat", document.booleanValue( "ShowFormat" ) );
            // ShowFigure saved to preferences.
            setFlag( "ShowFigure", document.booleanValue( "ShowFigure" ) );
            // ShowImport is saved even when import is not allowed.
            setFlag( "ShowImport", document.booleanValue( "ShowImport" ) );
        }

        // These five booleans decide which header columns and which per-row fields are created
        // below. Each group of header labels and each group of per-row fields is guarded by the
        // same condition.
        boolean showData = document.booleanValue( "ShowData" );
        // showDiagram also needs the ChartReport module before chart columns are created.
        boolean showDiagram = document.booleanValue( "ShowDiagram" );
        // showFormat guards the Caption and Width columns.
        boolean showFormat = document.booleanValue( "ShowFormat" );
        // showFigure guards the Periodic and Flat columns.
        boolean showFigure = document.booleanValue( "ShowFigure" );
        // A stored ShowImport of true is ignored when the import module is absent.
        boolean showImport = allowImport
                && document.booleanValue(
                "ShowImport" );

        // Checkboxes
        c = addLabel( gb = gb.next(), application.getCaption( "System", "Show" ) + ":", "ActionAndButtonTable" );


        // Every checkbox pair is preceded by a spacer of width "20".
        addSpace( gb = gb.next(), "ActionAndButtonTable" ).setWidth( "20");

        // The captions in the action bar are fetched through application.getCaption instead of
        // being auto-translated like the tab labels.
        c = addLabel( gb = gb.next(), application.getCaption( "Report", "Data" ), "ActionAndButtonTable" );
        // The ShowData checkbox.
        c = addField( gb = gb.next(), "ShowData", "ActionAndButtonTable" );

        addSpace( gb = gb.next(), "ActionAndButtonTable" ).setWidth( "20");

        // Diagram caption.
        c = addLabel( gb = gb.next(), application.getCaption( "Report", "Diagram" ), "ActionAndButtonTable" );
        // The ShowDiagram checkbox.
        c = addField( gb = gb.next(), "ShowDiagram", "ActionAndButtonTable" );

        addSpace( gb = gb.next(), "ActionAndButtonTable" ).setWidth( "20");

        // Format caption.
        c = addLabel( gb = gb.next(), application.getCaption( "Report", "Format" ), "ActionAndButtonTable" );
        // The ShowFormat checkbox.
        c = addField( gb = gb.next(), "ShowFormat", "ActionAndButtonTable" );

        addSpace( gb = gb.next(), "ActionAndButtonTable" ).setWidth( "20");

        // Figure caption.
        c = addLabel( gb = gb.next(), application.getCaption( "Report", "Figure" ), "ActionAndButtonTable" );
        // The ShowFigure checkbox.
        c = addField( gb = gb.next(), "ShowFigure", "ActionAndButtonTable" );

        // The Import checkbox is offered only with the import module. Without it, a ShowImport
        // value can exist in the document but has no control.
        if (allowImport) {

            // Spacer before the Import checkbox.
            addSpace( gb = gb.next(), "ActionAndButtonTable" ).setWidth( "20");

            // Import caption.
            c = addLabel( gb = gb.next(), application.getCaption( "Report", "Import" ), "ActionAndButtonTable" );
            // The ShowImport checkbox.
            c = addField( gb = gb.next(), "ShowImport", "ActionAndButtonTable" );

        }

        // Spacer before the reload button.
        addSpace( gb = gb.next(), "ActionAndButtonTable" ).setWidth( "20");

        // Reload button:

        c = addButton( gb = gb.next(), null, "reload_b1_lightgray_16.gif", application.getCaption( "Tooltip", "Reload" ), "actionEvent:ReloadFlags", "ActionAndButtonTable" );

        // A trailing spacer on a new line within the action bar table.
        addSpace( gb = gb.newLine(), "ActionAndButtonTable" );
        //------------------------------------------------------------------------------------------------------------------------

        row++;

        // The field table spans the full width on the Common tab, on the row after the action bar.
        // Its own rows, described below, start again at 0.
        c = createViewComponent(
                        (byte) 7, "FieldsTable", 0, row, 15, 1, "Common" );
        (( TableComponent ) c).setComponentSpacing( 1 );

        //------------------------------------------------------------------------------------------------------------------------

        row = 0;
        // column is advanced with column++ for every header and every per-row component, so
        // positions depend on which optional groups are enabled.
        int column = 0;

        // Header row 0 of the field table. Each header is created only under the same condition as
        // the per-row field it heads.
        c = createViewComponent(
                        (byte) 1, "Label_Arrow", column++, row, 1, 1, "Common", "FieldsTable" );
        (( LabelComponent ) c).setImage( "thin_arrow_down.gif" );
        // Header cells use the theme's list header color.
        c.setBackgroundColor( listHeader );

        // First index header.
        c = createViewComponent(
                        (byte) 1, "Label_Index", column++, row, 1, 1, "Common", "FieldsTable" );
        (( LabelComponent ) c).setCaption( "#" );
        // The first "#" header.
        c.setBackgroundColor( listHeader );

        // The caption of the column content header marks figure fields with an asterisk, matching
        // the " *" suffix that translateReport keeps on figure field names.
        c = createViewComponent(
                        (byte) 1, "Label_ColumnContent", column++, row, 1, 1, "Common", "FieldsTable" );
        (( LabelComponent ) c).setCaption( "Column content  (* Figure)" );
        (( LocalizeableComponent ) c ).setAutoTranslate( true );
        // Column content header background.
        c.setBackgroundColor( listHeader );

        //------------------------------------------------------------------------------------------------------------------------

        c = createViewComponent(
                        (byte) 0, "Space_" + column + "_" + row, column++, row, 2, 1, "Common", "FieldsTable" );
        // This filler header is two columns wide, while column advances by only one.
        c.setBackgroundColor( listHeader );

        //------------------------------------------------------------------------------------------------------------------------

        if (showData) {
            // Aggregate, Group and PageBreak headers appear only with ShowData, which is the same
            // condition as their per-row fields.
            c = createViewComponent(
                    (byte) 1, "Label_Aggregate", column++, row, 1, 1, "Common", "FieldsTable" );
            (( LabelComponent ) c).setCaption( "Aggregate" );
            (( LocalizeableComponent ) c ).setAutoTranslate( true );
            // Aggregate header background.
            c.setBackgroundColor( listHeader );

            // Group header.
            c = createViewComponent(
                    (byte) 1, "Label_Group", column++, row, 1, 1, "Common", "FieldsTable" );
            (( LabelComponent ) c).setCaption( "Group" );
            (( LocalizeableComponent ) c ).setAutoTranslate( true );
            // Group header background.
            c.setBackgroundColor( listHeader );

            // PageBreak header.
            c = createViewComponent(
                    (byte) 1, "Label_PageBreak", column++, row, 1, 1, "Common", "FieldsTable" );
            (( LabelComponent ) c).setCaption( "PageBreak" );
            (( LocalizeableComponent ) c ).setAutoTranslate( true );
            // PageBreak header background.
            c.setBackgroundColor( listHeader );
        }

        // Visible has no condition and is present in every layout.
        c = createViewComponent( (byte) 1, "Label_Visible", column++, row, 1, 1, "Common", "FieldsTable" );
        (( LabelComponent ) c).setCaption( "Visible" );
        (( LocalizeableComponent ) c ).setAutoTranslate( true );
        // Visible header background.
        c.setBackgroundColor( listHeader );

        if (showData) {
            // Sort Key and Asc headers appear only with ShowData.
            c = createViewComponent(
                    (byte) 1, "Label_SortKey", column++, row, 1, 1, "Common", "FieldsTable" );
            (( LabelComponent ) c).setCaption( "Sort Key" );
            (( LocalizeableComponent ) c ).setAutoTranslate( true );
            // Sort Key header background.
            c.setBackgroundColor( listHeader );

            // Asc header.
            c = createViewComponent(
                    (byte) 1, "Label_Asc", column++, row, 1, 1, "Common", "FieldsTable" );
            (( LabelComponent ) c).setCaption( "Asc" );
            (( LocalizeableComponent ) c ).setAutoTranslate( true );
            // Asc header background.
            c.setBackgroundColor( listHeader );
        }

        // A second index header. Each row repeats its number here, in the Label_Column2_ label.
        c = createViewComponent(
                        (byte) 1, "Label_Index2", column++, row, 1, 1, "Common", "FieldsTable" );
        (( LabelComponent ) c).setCaption( "#" );
        // Second index header background.
        c.setBackgroundColor( listHeader );

        // The ChartData header needs both the flag and the ChartReport module.
        if (showDiagram && chartReportModule) {
            c = createViewComponent(
                    (byte) 1, "Label_ChartData", column++, row, 1, 1, "Common", "FieldsTable" );
            (( LabelComponent ) c).setCaption( "ChartData" );
            (( LocalizeableComponent ) c ).setAutoTranslate( true );
            // ChartData header background.
            c.setBackgroundColor( listHeader );
        }

        // The Caption header appears only with ShowFormat.
        if (showFormat) {
            c = createViewComponent(
                    (byte) 1, "Label_Caption", column++, row, 1, 1, "Common", "FieldsTable" );
            (( LabelComponent ) c).setCaption( "Caption" );
            (( LocalizeableComponent ) c ).setAutoTranslate( true );
            // Caption header background.
            c.setBackgroundColor( listHeader );
        }

        // The number format column is shown for the format view and also for the import view.
        if (showFormat || showImport) {
            c = createViewComponent(
                    (byte) 1, "Label_NumberFormat", column++, row, 1, 1, "Common", "FieldsTable" );

            // Optional help links from system properties are appended to the Format header. "<br>"
            // goes before the first link, and "&nbsp;/&nbsp;" goes between the date-format and
            // number-format links.
            String dateFormatLink = System.getProperty( "bsm.link.dateFormat" );
            // Neither property is required. When both are missing, the header reads just "Format".
            String numberFormatLink = System.getProperty( "bsm.link.numberFormat" );
            // The caption starts as "Format" and grows depending on which of the two properties
            // are set.
            String caption = "Format";
            // The first link that is present is preceded by "<br>".
            if (dateFormatLink != null) {
                // The link text is the localized "DateFormat" caption, and the link opens in the
                // "help" target.
                dateFormatLink = "<a href=\"" + dateFormatLink + "\" target=\"help\">" + application.getCaption( "Report", "DateFormat" ) + "</a>";
                // The date-format link goes directly below "Format".
                caption += "<br>" + dateFormatLink;
            }
            // The number-format link is added second.
            if (numberFormatLink != null) {
                // Its text is the localized "NumberFormat" caption.
                numberFormatLink = "<a href=\"" + numberFormatLink + "\" target=\"help\">" + application.getCaption( "Report", "NumberFormat" ) + "</a>";
                // With both properties set, the result is "Format<br>" + date link +
                // "&nbsp;/&nbsp;" + number link. With only the number property set, it is
                // "Format<br>" + number link.
                if (dateFormatLink != null) {
                    caption += "&nbsp;/&nbsp;" + numberFormatLink;
                } else {
                    // No date link exists, so the number link takes the line break itself.
                    caption += "<br>" + numberFormatLink;
                }
            }
            (( LabelComponent ) c).setCaption( caption, true );
            (( LocalizeableComponent ) c ).setAutoTranslate( true );
            // Format header background.
            c.setBackgroundColor( listHeader );
        }


        // The two width headers appear only with ShowFormat.
        if (showFormat) {
            c = createViewComponent(
                    (byte) 1, "Label_ColumnWidthPercent", column++, row, 1, 1, "Common", "FieldsTable" );
            (( LabelComponent ) c).setCaption( "Width [%]" );
            (( LocalizeableComponent ) c ).setAutoTranslate( true );
            // Width [%] header background.
            c.setBackgroundColor( listHeader );

            // Width [px] header.
            c = createViewComponent(
                    (byte) 1, "Label_ColumnWidthPixel", column++, row, 1, 1, "Common", "FieldsTable" );
            (( LabelComponent ) c).setCaption( "Width [px]" );
            (( LocalizeableComponent ) c ).setAutoTranslate( true );
            // Width [px] header background.
            c.setBackgroundColor( listHeader );
        }

        // The Periodic and Flat headers appear only with ShowFigure.
        if (showFigure) {
            c = createViewComponent(
                    (byte) 1, "Label_PeriodicColumnMode", column++, row, 1, 1, "Common", "FieldsTable" );
            (( LabelComponent ) c).setCaption( "Periodic" );
            (( LocalizeableComponent ) c ).setAutoTranslate( true );
            // Periodic header background.
            c.setBackgroundColor( listHeader );

            // Flat header.
            c = createViewComponent(
                    (byte) 1, "Label_Flat", column++, row, 1, 1, "Common", "FieldsTable" );
            (( LabelComponent ) c).setCaption( "Flat" );
            (( LocalizeableComponent ) c ).setAutoTranslate( true );
            // Flat header background.
            c.setBackgroundColor( listHeader );
        }

        // The seven import headers appear only when the import module is present and ShowImport is
        // on.
        if (showImport) {
            c = createViewComponent(
                    (byte) 1, "Label_IsImported", column++, row, 1, 1, "Common", "FieldsTable" );
            (( LabelComponent ) c).setCaption( "IsImported" );
            (( LocalizeableComponent ) c ).setAutoTranslate( true );
            // IsImported header background.
            c.setBackgroundColor( listHeader );

            // ImportKey header.
            c = createViewComponent(
                    (byte) 1, "Label_ImportKey", column++, row, 1, 1, "Common", "FieldsTable" );
            (( LabelComponent ) c).setCaption( "ImportKey" );
            (( LocalizeableComponent ) c ).setAutoTranslate( true );
            // ImportKey header background.
            c.setBackgroundColor( listHeader );

            // ImportColumn header.
            c = createViewComponent(
                    (byte) 1, "Label_ImportColumn", column++, row, 1, 1, "Common", "FieldsTable" );
            (( LabelComponent ) c).setCaption( "ImportColumn" );
            (( LocalizeableComponent ) c ).setAutoTranslate( true );
            // ImportColumn header background.
            c.setBackgroundColor( listHeader );

            // LookupField header.
            c = createViewComponent(
                    (byte) 1, "Label_LookupField", column++, row, 1, 1, "Common", "FieldsTable" );
            (( LabelComponent ) c).setCaption( "LookupField" );
            (( LocalizeableComponent ) c ).setAutoTranslate( true );
            // LookupField header background.
            c.setBackgroundColor( listHeader );

            // Pattern header.
            c = createViewComponent(
                    (byte) 1, "Label_Pattern", column++, row, 1, 1, "Common", "FieldsTable" );
            (( LabelComponent ) c).setCaption( "Pattern" );
            (( LocalizeableComponent ) c ).setAutoTranslate( true );
            // Pattern header background.
            c.setBackgroundColor( listHeader );

            // Mapping header.
            c = createViewComponent(
                    (byte) 1, "Label_Mapping", column++, row, 1, 1, "Common", "FieldsTable" );
            (( LabelComponent ) c).setCaption( "Mapping" );
            (( LocalizeableComponent ) c ).setAutoTranslate( true );
            // Mapping header background.
            c.setBackgroundColor( listHeader );

            // DefaultValue header.
            c = createViewComponent(
                    (byte) 1, "Label_DefaultValue", column++, row, 1, 1, "Common", "FieldsTable" );
            (( LabelComponent ) c).setCaption( "DefaultValue" );
            (( LocalizeableComponent ) c ).setAutoTranslate( true );
            // DefaultValue header background.
            c.setBackgroundColor( listHeader );

            // Translate header.
            c = createViewComponent(
                    (byte) 1, "Label_AutoTranslate", column++, row, 1, 1, "Common", "FieldsTable" );
            (( LabelComponent ) c).setCaption( "Translate" );
            (( LocalizeableComponent ) c ).setAutoTranslate( true );
            // Translate header background.
            c.setBackgroundColor( listHeader );
        }

        //------------------------------------------------------------------------------------------------------------------------

        for (int i = 0; i < columnCount; i++) {

            // Select_i decides the row color and is the flag that the move, delete and invert
            // operations act on.
            boolean selected = get( document, i, "Select_" ).booleanValue();
            // Rows alternate between the dark theme shade for even indexes and white for odd ones.
            // For example, index 0 is shaded and index 1 is white.
            Color lineColor = i % 2 == 0 ? shaded2 : Color.WHITE;

            if (selected) {
                // A selected row is drawn in the selection color, whatever its position.
                lineColor = visualConfig.getSelectedColor();
            }

            // Each column group starts a new table row. Formula columns take one extra row below
            // it.
            row++;
            column = 0;

            // Checkbox to (de-)select the field:

            c = createViewComponent(
                    (byte) 3, "Select_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
            // The Select_i checkbox is the first cell of the row.
            c.setBackgroundColor( lineColor );

            // Index:

            c = createViewComponent(
                    (byte) 1, "Label_Column_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
            (( LabelComponent ) c).setCaption( (i + 1) + "." );
            // The label shows the index counted from one, so Select_0 appears as "1.".
            c.setBackgroundColor( lineColor );

            // Identifier list:

            c = createViewComponent( (byte) 3, "FieldName_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
            (( FieldComponent ) c ).setCollection( uniqueFieldsCollectionName() );
            (( FieldComponent ) c ).setStyle( "width:" + selectionWidth + "px" );
            // Each designer has its own field name collection, filled by
            // Migration.findAvailableFields, so two open designers do not share or overwrite each
            // other's lists.
            c.setBackgroundColor( lineColor );

            // The button sends "actionEvent:More_" plus the index. actionPerformed recognizes the
            // More_ prefix and reads the index that follows it.
            c = createViewComponent( (byte) 2, "More_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
            (( ButtonComponent ) c).setOnAction( "actionEvent:More_" + i );
            (( LabelComponent ) c).setImage( "more_b1_lightgray_22.gif" );
            // More button background.
            c.setBackgroundColor( lineColor );

            // The ValueBasedFormat_i button is the fifth per-row component and is always present.
            c = createViewComponent(
                    (byte) 2, "ValueBasedFormat_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
            (( ButtonComponent ) c).setOnAction( "actionEvent:ValueBasedFormat_" + i );

            // A value that is present and not null switches on the traffic light icon. A missing
            // or null value shows the icon in its off state.
            Value valueBasedFormat = get( document, i, "ValueBasedFormat_" );

            if (valueBasedFormat != null && !valueBasedFormat.isNull()) {
                (( LabelComponent ) c).setImage( "traffic_light_b1_lightgray_22.gif" );
            } else {
                (( LabelComponent ) c).setImage( "traffic_light_off_b1_lightgray_22.gif" );
            }

            // Aggregate, Group and PageBreak fields appear only with ShowData, matching their
            // headers.
            if (showData) {
                // Aggregate function:

                c = createViewComponent(
                        (byte) 3, "Aggregate_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
                (( FieldComponent ) c ).setCollection( collections.aggregations().getCollectionName() );
                (( LocalizeableComponent ) c ).setAutoTranslate( true );
                // The caption category is written to the document for each index during every
                // rebuild, so aggregation values are localized from
                // "Value.ReportDesigner_Aggregations".
                document.setProperty( "Aggregate_" + i, "CaptionsCategory", new Value( "Value.ReportDesigner_Aggregations" ) );
                // Aggregate field background.
                c.setBackgroundColor( lineColor );

                // Group:

                c = createViewComponent(
                        (byte) 3, "Group_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
                // Group field background.
                c.setBackgroundColor( lineColor );

                // Pagebreak:

                c = createViewComponent(
                        (byte) 3, "PageBreak_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
                // PageBreak field background.
                c.setBackgroundColor( lineColor );
            }

            // Visible:

            c = createViewComponent(
                    (byte) 3, "Visible_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
            // Visible field background.
            c.setBackgroundColor( lineColor );

            // SortKey and Asc appear only with ShowData.
            if (showData) {
                // Sort key:

                c = createViewComponent(
                        (byte) 3, "SortKey_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
                (( FieldComponent ) c ).setTextColumns( 3 );
                (( FieldComponent ) c ).setCharacterCounter( false );
                // The sort key field is three text columns wide and has no character counter.
                c.setBackgroundColor( lineColor );

                // Ascending/descending:

                c = createViewComponent(
                        (byte) 3, "Asc_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
                // Asc field background.
                c.setBackgroundColor( lineColor );
            }

            // Index:

            c = createViewComponent(
                    (byte) 1, "Label_Column2_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
            (( LabelComponent ) c).setCaption( (i + 1) + "." );
            // The second index label repeats the one-based number.
            c.setBackgroundColor( lineColor );

            // Diagram data:

            if (showDiagram && chartReportModule) {
                // ChartData_i needs both the ShowDiagram flag and the ChartReport module, the same
                // as its header.
                c = createViewComponent(
                        (byte) 3, "ChartData_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
                (( FieldComponent ) c ).setCollection( collections.chartData().getCollectionName() );
                // The chart data values are localized from the "Value.ChartData" category, which
                // is written to the document for each index.
                document.setProperty( "ChartData_" + i, "CaptionsCategory", new Value( "Value.ChartData" ) );
                // ChartData field background.
                c.setBackgroundColor( lineColor );
            }

            // Caption_i appears only with ShowFormat.
            if (showFormat) {
                // Caption:

                c = createViewComponent(
                        (byte) 3, "Caption_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
                (( FieldComponent ) c ).setCharacterCounter( false );
                // Caption field background.
                c.setBackgroundColor( lineColor );
            }

            // NumberFormat_i appears with the format view or the import view.
            if (showFormat || showImport) {
                c = createViewComponent(
                        (byte) 3, "NumberFormat_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
                (( FieldComponent ) c ).setCharacterCounter( false );
                (( FieldComponent ) c ).setTextColumns( 7 );
                // The number format field is seven text columns wide.
                c.setBackgroundColor( lineColor );
            }

            // Both width fields appear only with ShowFormat and are five text columns wide.
            if (showFormat) {
                // Percent:

                c = createViewComponent(
                        (byte) 3, "ColumnWidth_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
                (( FieldComponent ) c ).setTextColumns( 5 );
                // Width percent field background.
                c.setBackgroundColor( lineColor );

                // Pixel:

                c = createViewComponent(
                        (byte) 3, "ColumnWidthPixel_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
                (( FieldComponent ) c ).setTextColumns( 5 );
                // Width pixel field background.
                c.setBackgroundColor( lineColor );
            }

            // The Periodic and Flat fields appear only with ShowFigure.
            if (showFigure) {
                // Periodic mode:

                c = createViewComponent(
                        (byte) 3, "PeriodicColumnMode_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
                (( FieldComponent ) c ).setCollection( "PeriodicColumnMode" );
                // The caption category is set both on the document value and on the component
                // itself.
                document.setProperty( "PeriodicColumnMode_" + i, "CaptionsCategory", new Value( "Value.PeriodicColumnMode" ) );
                // PeriodicColumnMode field background.
                c.setBackgroundColor( lineColor );
                (( LocalizeableComponent ) c ).setCaptionsCategory( "Value.PeriodicColumnMode" );
                (( LocalizeableComponent ) c ).setAutoTranslate( true );

                //  Flat:

                c = createViewComponent(
                        (byte) 3, "Flat_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
                // Flat field background.
                c.setBackgroundColor( lineColor );
            }

            // The import fields appear only when ShowImport is on and the module is present.
            if (showImport) {
                // Is imported:

                c = createViewComponent(
                        (byte) 3, "IsImported_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
                // IsImported field background.
                c.setBackgroundColor( lineColor );

                // Import key:

                c = createViewComponent(
                        (byte) 3, "ImportKey_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
                // ImportKey field background.
                c.setBackgroundColor( lineColor );

                // Import column:

                c = createViewComponent(
                        (byte) 3, "ImportColumn_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
                (( FieldComponent ) c ).setTextColumns( 7 );
                // ImportColumn field background.
                c.setBackgroundColor( lineColor );

                // Lookup field:

                c = createViewComponent(
                        (byte) 3, "LookupField_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
                (( FieldComponent ) c ).setTextColumns( 12 );
                // LookupField field background.
                c.setBackgroundColor( lineColor );

                // Pattern:

                c = createViewComponent( (byte) 3, "Pattern_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
                (( FieldComponent ) c ).setTextColumns( 25 );
                // The Pattern field is the widest of the import fields, at 25 text columns.
                c.setBackgroundColor( lineColor );

                // Mapping:

                c = createViewComponent(
                        (byte) 3, "Mapping_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
                (( FieldComponent ) c ).setTextColumns( 12 );
                // Mapping field background.
                c.setBackgroundColor( lineColor );

                // Default value:

                c = createViewComponent(
                        (byte) 3, "DefaultValue_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
                (( FieldComponent ) c ).setTextColumns( 12 );
                // DefaultValue field background.
                c.setBackgroundColor( lineColor );

                // Auto translate:

                c = createViewComponent(
                        (byte) 3, "AutoTranslate_" + i, column++, row, 1, 1, "Common", "FieldsTable" );
                // AutoTranslate_i is the last component of a column group.
                c.setBackgroundColor( lineColor );
            }

            //------------------------------------------------------------------------------------------------------------------------

            String fieldNameI = get( document, i, "FieldName_" ).stringValue();

            // When the selected field is a formula, an extra table row holds a two-line,
            // eighty-column Formula_i editor starting at column 2. For example, with three columns
            // where index 1 is a formula, the table rows are 1, 2, formula row 3, and then 4.
            if (fieldNameI != null && ReportUtils.isFormula( fieldNameI, application )) {
                row++;
                c = createViewComponent(
                        (byte) 3, "Formula_" + i, 2, row, 10, 1, "Common", "FieldsTable" );
                (( FieldComponent ) c ).setTextColumns( 80 );
                (( FieldComponent ) c ).setTextRows( 2 );
                (( FieldComponent ) c ).setCharacterCounter( false );
                // The formula row uses the same color as its column row.
                c.setBackgroundColor( lineColor );
            }
        }

        //------------------------------------------------------------------------------------------------------------------------

        redisplay();

        // If the rebuild changed the selected tab, the tab selected before the rebuild is chosen
        // again and the form is drawn a second time.
        if (getTabs().getSelectedTabIndex() != selectedTab) {
            getTabs().select( selectedTab );
            redisplay();
        }
    }




    /**
     * Gets the value.
     *
     * @param document The document.
     * @param index The column number.
     * @param name The column name.
     * @return The found value.
     */
    private Value get( final Document document, final int index, final String name ) {

        // All indexed reads go through ReportUtils.get with the same document, index and name
        // prefix, for example (document, 2, "Select_").
        return ReportUtils.get( document, index, name );
    }




    private String uniqueFieldsCollectionName() {

        // For example, uniqueId "7" gives "ReportDesignerFieldNames_7". The FieldName_i selectors
        // and the Migration field lookups all use this name.
        return "ReportDesignerFieldNames_" + uniqueId;
    }




    /**
     * Handles the More_ and ValueBasedFormat_ commands from the per-row buttons itself and passes
     * every other command to actionHelper. After any command it shows the document's validity log
     * when that log is not empty.
     */
    @Override
    public void actionPerformed( final ActionEvent actionEvent ) throws Exception {

        Document document = getDocument();

        if (actionEvent.getActionCommand().startsWith( "More_" )) {

            // The index is the text after the five-character prefix "More_". For example,
            // "More_12" gives 12.
            int index = Value.toInt( actionEvent.getActionCommand().substring( 5 ) );

            String fieldName = get( document, index, "FieldName_" ).stringValue();

            // An empty or blank field name returns at once, which also skips the validity log
            // check at the end.
            if (fieldName == null || fieldName.trim().length() == 0) {
                // Empty field name selected - nothing to do.
                return;
            }

            // A name ending in "..." is a placeholder. moreAvailableFields adds entries to this
            // designer's field collection, and redisplay is enough because the row layout does not
            // change.
            if (fieldName.endsWith( "..." )) {
                // Special field selected - show more:
                Migration.moreAvailableFields( application, this, previewData, fieldName,
                                         uniqueFieldsCollectionName(), null );
                redisplay();
            } else {
                // A real field was chosen. A full rebuild is needed because the field may be a
                // formula, which needs its own extra row.
                update();
            }
        } else if (actionEvent.getActionCommand().startsWith( "ValueBasedFormat_" )) {
            // The index is the text after "ValueBasedFormat_". For example, "ValueBasedFormat_3"
            // gives 3, which is passed to Migration wrapped in a Value.
            int index = Value.toInt( StringUtils.after( actionEvent.getActionCommand(), "ValueBasedFormat_" ) );
            Migration.valueBasedFormats( application, previewData, this, new Value( index ) );
        } else {
            // Commands like Remove, Up and ReloadFlags from the action bar arrive here.
            this.actionHelper.handle( actionEvent );
        }

        // Validity problems are shown as a log after every command, whether this method handled it
        // or actionHelper did.
        if (document.getValidity() != null && document.getValidity().size() > 0) {
            showLog( document.getValidity().createLog( document ) );
        }
    }




    /**
     * Passes the period confirmation to Migration together with the working document.
     */
    public void onConfirm_Period( final ActionEvent actionEvent, final View source )
            throws BsmException {

        Migration.confirmPeriod( application, getDocument() );
    }




    /**
     * Passes the timespan confirmation to Migration together with the working document.
     */
    public void onConfirm_Timespan( ActionEvent event, View view ) {
        Migration.confirmTimespan( application, getDocument() );
    }




    /**
     * Each move handler changes the indexed values first and then rebuilds, so the rows and their
     * colors follow the new order.
     */
    public void top( final ActionEvent actionEvent, final View source ) throws BsmException {
        top();
        update();
    }




    /**
     * Moves the selected block up by one and rebuilds.
     */
    public void up( final ActionEvent actionEvent, final View source ) throws BsmException {
        up();
        update();
    }




    /**
     * Moves the selected block down by one and rebuilds.
     */
    public void down( final ActionEvent actionEvent, final View source ) throws BsmException {
        down();
        update();
    }




    /**
     * Moves the selected block to the end and rebuilds.
     */
    public void bottom( final ActionEvent actionEvent, final View source ) throws BsmException {
        bottom();
        update();
    }




    /**
     * delete() removes the selected column groups, validate recomputes columnCount from the
     * document, and update() rebuilds the table.
     */
    public void remove( final ActionEvent actionEvent, final View source ) throws BsmException {
        delete();
        columnCount = ReportUtils.validate( getDocument(), columnCount );
        update();
    }




    /**
     * Flips every Select_ checkbox and rebuilds.
     */
    public void invert( final ActionEvent actionEvent, final View source ) throws BsmException {
        invert();
        update();
    }




    /**
     * A rebuild is enough, because update() reads the ShowData, ShowDiagram, ShowFormat,
     * ShowFigure and ShowImport flags from the document each time.
     */
    public void reloadFlags( final ActionEvent actionEvent, final View source )
            throws BsmException {

        update();
    }




    /**
     * Runs after a toolbar action. It translates field names, counts the columns again and
     * rebuilds, and if the document state was 1 beforehand it marks the document unchanged and
     * sets state 1 again, so the translation alone does not change that state.
     */
    public void afterToolbarAction( final ActionEvent event, final View source )
            throws BsmException {

        // Remove internal identifiers in toolbar actions.

        Document document = getDocument();

        // The state is read before translateReport, which changes field values.
        boolean unchanged = document.getState() == 1;

        translateReport();

        // The column count is taken from the document, because a toolbar action can change the
        // columns without going through this class's handlers.
        columnCount = ReportUtils.countColumns( document );

        update();

        if (unchanged) {
            // setUnchanged is followed by setState(1), which puts back the exact state observed
            // before the translation.
            document.setUnchanged();
            document.setState( (byte) 1 );
        }
    }




    /**
     * Runs only when HasInternalFieldnames is true. It walks FieldName_0, FieldName_1 and so on
     * until the first missing index, and replaces each internal name with a display form. At the
     * end it clears the flag, so calling it a second time changes nothing.
     */
    private void translateReport() {

        Document document = getDocument();

        // HasInternalFieldnames must both exist and be true.
        if (document.hasValue( "HasInternalFieldnames" )
                && document.booleanValue( "HasInternalFieldnames" )) {

            // The loop stops at the first index with no FieldName_ value. A gap hides all the
            // columns after it.
            for (int i = 0; document.hasValue( "FieldName_" + i ); i++) {

                String fieldNamePath = document.stringValue( "FieldName_" + i );

                // Null field names are skipped but do not end the loop.
                if (fieldNamePath != null) {

                    if (ReportUtils.isFormula( fieldNamePath, application )) {

                        // Only formulas marked valid and internalized are rewritten. Other
                        // formulas keep both their field name and their formula text.
                        if (document.booleanValue( "FormulaIsValidAndInternalized_" + i )) {

                            // The field name becomes the localized word "Formula" in parentheses.
                            // The real expression stays in Formula_i.
                            document.setValue( "FieldName_" + i, "(" + application.getCaption( "Report", "Formula" ) + ")" );

                            // The stored formula text is parsed and written out again in localized
                            // form.
                            String formula = document.stringValue( "Formula_" + i );

                            try {

                                // A ParseException or LocalizationException skips the rest of this
                                // block. The field name has already been replaced, but the formula
                                // text and the translated flag stay as they were.
                                Expression expression = Expression.parse( formula );
                                String localized = expression.toLocalizedString( application, captionProc );

                                // The literal string "null" is rejected as well as a null result.
                                if (localized != null && !localized.equals( "null" )) {

                                    // Replace internal with localized fieldnames:

                                    document.setValue( "Formula_" + i, localized );
                                }

                                // The translated flag for this index is cleared only after the
                                // parse and localization steps did not throw.
                                ReportUtils.setTranslatedFlag( document, i, false );

                            } catch (ParseException exception) {
                                // nop
                            } catch (LocalizationException exception) {
                                // nop
                            }
                        }

                    } else if (ReportUtils.isPeriods( fieldNamePath, application )) {

                        // Each special internal name is replaced by a fixed localized caption in
                        // parentheses. The checks run in order and the first match wins.
                        document.setValue(
                                "FieldName_" + i, "(" + application.getCaption( "Report", "Periods" ) + ")" );

                    } else if (ReportUtils.isPeriodDays( fieldNamePath, application )) {

                        // PeriodDays placeholder.
                        document.setValue(
                                "FieldName_" + i, "(" + application.getCaption( "Report", "PeriodDays" ) + ")" );

                    } else if (ReportUtils.isPeriodStart( fieldNamePath, application )) {

                        // PeriodStart placeholder.
                        document.setValue(
                                "FieldName_" + i, "(" + application.getCaption( "Report", "PeriodStart" ) + ")" );

                    } else if (ReportUtils.isPeriodEnd( fieldNamePath, application )) {

                        // PeriodEnd placeholder.
                        document.setValue(
                                "FieldName_" + i, "(" + application.getCaption( "Report", "PeriodEnd" ) + ")" );

                    } else if (ReportUtils.isAccessRightsInternal( fieldNamePath, application )) {

                        // The internal access rights check comes before the plain access rights
                        // check.
                        document.setValue( "FieldName_" + i, "(" + application.getCaption( "Report", "AccessRightsInternal" ) + ")" );

                    } else if (ReportUtils.isAccessRights( fieldNamePath, application )) {

                        // AccessRights placeholder.
                        document.setValue( "FieldName_" + i, "(" + application.getCaption( "Report", "AccessRights" ) + ")" );

                    } else if (ReportUtils.isVoters( fieldNamePath, application )) {

                        // The caption shown is "RemainingVoters".
                        document.setValue( "FieldName_" + i, "(" + application.getCaption( "Report", "RemainingVoters" ) + ")" );

                    } else if (ReportUtils.isVoted( fieldNamePath, application )) {

                        // The caption shown is "AlreadyVoted".
                        document.setValue( "FieldName_" + i, "(" + application.getCaption( "Report", "AlreadyVoted" ) + ")" );

                    } else if (ReportUtils.isRelatedDocuments( fieldNamePath, application )) {

                        // This caption comes from the "Action" category, not from "Report".
                        document.setValue( "FieldName_" + i, "(" + application.getCaption( "Action", "RelatedDocuments" ) + ")" );

                    } else if (ReportUtils.isWorkflowComment( fieldNamePath, application )) {

                        // WorkflowComment placeholder.
                        document.setValue( "FieldName_" + i, "(" + application.getCaption( "Report", "WorkflowComment" ) + ")" );

                    } else {

                        // An ordinary field path is translated by captionProc.
                        String translated = fieldNamePath;
                        // Records whether the figure marker was present.
                        boolean isFigure = false;

                        // A trailing " *" marks a figure. It is removed before translation and
                        // added back afterwards. For example, "path *" is translated as "path" and
                        // stored as the translated text followed by " *".
                        if (translated.endsWith( " *" )) {
                            // Removes the two-character suffix.
                            translated = translated.substring( 0, translated.length() - " *".length() );
                            isFigure = true;
                        }

                        try {
                            // captionProc translates the path for this definition's document type
                            // and datastore.
                            translated = captionProc.translate( application, translated );
                            // The marker is restored only after a successful translation.
                            if (isFigure) {
                                translated = translated + " *";
                            }
                            // The translated flag is cleared only when translation succeeded.
                            ReportUtils.setTranslatedFlag( document, i, false );
                        } catch (LocalizationException e) {
                            // Cannot translate - no problem.
                        }

                        // Replace internal with localized fieldnames:

                        document.setValue( "FieldName_" + i, translated );
                    }
                }
            }

            // Clearing the flag means later calls from afterToolbarAction or formatChanged do
            // nothing until the flag is set again.
            document.setValue( "HasInternalFieldnames", false );
        }
    }




    /**
     * Creates the default report for the current document type.
     */
    public void createDefaultReport( final ActionEvent actionEvent, final View source ) throws BsmException {

        // Builds a standard report for the DocumentType currently selected in the form and loads
        // it in place of the current columns. A blank or missing type does nothing.
        Document document = getDocument();

        // DocumentType is read from the working document.
        String documentType = document.stringValue( "DocumentType" );

        if (documentType != null && documentType.trim().length() > 0) {

            // The template is looked up in the application's current datastore, not in the
            // definition's Datastore value.
            DocumentTemplate template = Templates.getTemplate( application,
                    application.getCurrentDatastore().getName(), documentType );

            // The new definition keeps the current Name.
            ReportDefinition definition = new StandardReport(
                    application, document.stringValue( "Name" ), template );

            // The report definition is converted into a document.
            Document definitionDocument = definition.toDocument( application );

            // setDefinition flattens and translates the new definition and replaces the working
            // document and columnCount.
            setDefinition( definitionDocument );

            // Create the identifier string list:
            Migration.findAvailableFields( application, previewData, this, uniqueFieldsCollectionName(),
                                     getNames( definitionDocument ), linkedFieldNames, nonLinkedFieldNames );

            // The form is rebuilt for the new columns.
            update();
        }
    }




    /**
     * Shows all available reports.
     */
    public void showAvailableReports( final ActionEvent actionEvent, final View source )
            throws BsmException {

        // Passes straight to ReportUtils.showAvailableReports.
        ReportUtils.showAvailableReports( application );
    }




    /**
     * Creates a new block.
     */
    public void createBlock( final ActionEvent actionEvent, final View source )
            throws BsmException {

        // Opens a newly created document of type "Block" in the "Blocks" store.
        application.show(
                application.create( "Blocks", "Block" ) );
    }




    /**
     * Shows the blocks.
     */
    public void showBlocks( final ActionEvent actionEvent, final View source ) throws BsmException {

        // Runs an empty Query against "Blocks" and shows the result.
        application.show(
                application.perform( new Query(), "Blocks" ) );
    }




    /**
     * Preview of the current report configuration.
     */
    public void preview( final ActionEvent actionEvent, final View source ) throws BsmException {

        // Without preview data only an error is shown.
        if (this.previewData == null) {
            showError( application.getCaption( "System", "No data found" ) );
        } else {
            // A ReportDefinition is built from the working document at the moment of the click, so
            // unsaved edits appear in the preview.
            ReportDefinition reportDefinition = new ReportDefinition( getDocument() );
            // The preview is rendered in the format held in previewFormat.
            Migration.preview( application, reportDefinition, getDocument(),
                    previewData, this, previewFormat );
        }
    }




    /**
     * Passes straight to Migration.showParameters.
     */
    @SuppressWarnings("UnusedParameters")
    public void showParameters( ActionEvent event, View view ) {

        // Both parameters are ignored.
        Migration.showParameters( application );
    }




    /**
     * The Id value of the working document is passed to Migration.
     */
    public void showInternalFieldNames( ActionEvent event, View view ) {

        // The Id is read as a string.
        Migration.showInternalFieldNames( application, getDocument().stringValue( "Id" ) );
    }




    /**
     * Imports through Migration using the preview data and the working document. The IOException
     * and ParseException thrown there are passed on to the caller.
     */
    public void importData( final ActionEvent actionEvent, final View source ) throws BsmException, IOException, ParseException {

        // Passes straight to Migration.importData.
        Migration.importData( application, previewData, this, getDocument() );
    }




    /**
     * Asks for an output format in a dialog. Choosing one ends in selectPreviewFormatOK, through
     * the OnConfirm action set on the Format value.
     */
    public void previewInFormat( final ActionEvent actionEvent, final View source )
            throws BsmException {

        // Without preview data only an error is shown.
        if (this.previewData == null) {

            // Error shown instead of the dialog.
            showError( application.getCaption( "System", "No data found" ) );

        } else {

            // Prompt text for the dialog.
            String message = application.getCaption( "Application", "Please select" );
            // A throwaway document holds the single Format value that the dialog edits.
            Document data = new Document( application );

            // The dialog opens with the name of the current preview format already selected.
            data.addValue( "Format", new Value( previewFormat.getName() ), false );
            // The choices come from ReportManager's output format collection.
            data.setProperty( "Format", "Collection", ReportManager.getOutputFormatsCollectionName( application ) );
            // Confirming the Format field sends "actionEvent:SelectPreviewFormatOK", which leads
            // to selectPreviewFormatOK.
            data.setProperty( "Format",
                              "OnConfirm", "actionEvent:SelectPreviewFormatOK" );

            // The dialog is created with this designer and the name "SelectPreviewFormat".
            SimpleInputDialog dialog = new SimpleInputDialog( message, data,
                    this, "SelectPreviewFormat", "SelectPreviewFormat" );

            // Shows the dialog.
            application.show( dialog );
        }
    }




    /**
     * Called from the format dialog. It takes the chosen format, closes the dialog and renders the
     * preview.
     */
    public void selectPreviewFormatOK( final ActionEvent actionEvent, final View source )
            throws BsmException {

        // The chosen name is read from the dialog's own document, not from the designer's.
        String formatName = source.getDocument().stringValue( "Format" );

        try {
            // If the name does not resolve, previewFormat keeps its previous value and the preview
            // below still runs.
            previewFormat = OutputFormat.forName( formatName );
        } catch (ClassNotFoundException exception) {
            // Invalid output class - invalid name
        }

        // The dialog is closed before the preview is produced.
        application.close( source );

        // The definition is built from the designer's working document.
        ReportDefinition reportDefinition = new ReportDefinition( getDocument() );
        // Renders the preview in the chosen format.
        Migration.preview( application, reportDefinition, getDocument(),
                previewData, this, previewFormat );
    }




    /**
     * Closes the dialog and leaves previewFormat unchanged.
     */
    public void selectPreviewFormatCancel( final ActionEvent actionEvent, final View source )
            throws BsmException {

        // Closes the dialog.
        application.close( source );
    }




    /**
     * The document value name is the prefix followed by the index. For example, set(3, "Select_",
     * v) writes "Select_3".
     */
    public void set( final int index, final String name, final Value value ) {

        // Writes the value.
        getDocument().setValue( name + index, value );
    }




    /**
     * Removes the lowest selected column again and again. The search restarts at 0 each time
     * because removing a column shifts the later indexes, until firstSelected finds nothing.
     */
    public void delete() {

        // The first selected index, or -1 when nothing is selected.
        int index = firstSelected( 0 );

        while (index != -1) {

            // ReportUtils.remove returns the new column count, which is stored at once so the next
            // firstSelected scans the shortened range.
            columnCount = ReportUtils.remove(
                    getDocument(), columnCount, index );

            // The search starts again from index 0.
            index = firstSelected( 0 );
        }
    }




    /**
     * Calls up() until the first selected column reaches index 0, so the whole selected block
     * moves to the top. With nothing selected the loop does not run.
     */
    public void top() {

        // Looks up the first selected index.
        int index = firstSelected( 0 );
        // The loop ends once the first selected index is 0 or nothing is selected.
        while (index != -1 && index != 0) {
            up();
            // The first selected index is read again after each upward move.
            index = firstSelected( 0 );
        }
    }




    /**
     * Calls down() until the last selected column reaches the final index or the last used index
     * reported by ReportUtils.lastUsed, which stops a block from moving past the used columns.
     */
    public void bottom() {

        // Working document.
        Document document = getDocument();

        // The search starts at the highest index, columnCount - 1.
        int index = lastSelected( columnCount - 1 );
        // lastUsed is computed again after each move, because moving changes which index is last
        // in use.
        int lastUsed = ReportUtils.lastUsed( document, columnCount );

        // Three stop conditions: nothing selected, the last index reached, or the last used index
        // reached.
        while (index != -1 && index != columnCount - 1 && index != lastUsed) {
            // Moves the block down one position.
            down();
            // The last selected index is read again after the move.
            index = lastSelected( columnCount - 1 );
            // The last used index is read again after the move.
            lastUsed = ReportUtils.lastUsed( document, columnCount );
        }
    }




    /**
     * Moves every selected column up by one position, working from the top down. If column 0 is
     * the first selected column, nothing moves. For example, selection {2,3} becomes {1,2}.
     */
    public void up() {

        // Search from the top.
        int index = firstSelected( 0 );

        // The loop ends once the first selected index is 0 or nothing is selected.
        while (index != 0 && index != -1) {
            // Moves the column at index by -1.
            ReportUtils.move( getDocument(), index, -1 );
            // The next search starts at the old index. The column just moved now sits below that
            // index and is not found again.
            index = firstSelected( index );
        }
    }




    /**
     * The mirror of up(). It moves every selected column down by one position, working from the
     * bottom up, and does nothing when the last column is selected. For example, with five
     * columns, selection {1,2} becomes {2,3}.
     */
    public void down() {

        // Search from the bottom.
        int index = lastSelected( columnCount - 1 );

        // The loop ends once the last selected index is the final index or nothing is selected.
        while (index != columnCount - 1 && index != -1) {

            // Moves the column at index by +1.
            ReportUtils.move( getDocument(), index, 1 );

            // The search continues downward from the old index, which skips the column that was
            // just moved up past it.
            index = lastSelected( index );
        }
    }




    /**
     * Flips Select_i for each index from 0 to columnCount - 1. With columnCount 0 nothing changes.
     */
    public void invert() {

        // Loops over every column index.
        for (int i = 0; i < columnCount; i++) {

            set( i, "Select_", new Value( ! get( getDocument(), i, "Select_" ).booleanValue() ) );
        }
    }




    /**
     * Returns the lowest selected index at or after start, or -1 when there is none. A start of
     * columnCount or more also gives -1.
     */
    public int firstSelected( final int start ) {

        // Scan upward.
        for (int i = start; i < columnCount; i++) {

            if (get( getDocument(), i, "Select_" ).booleanValue()) {
                // Returns the first match.
                return i;
            }
        }

        // -1 when nothing is selected.
        return -1;
    }




    /**
     * Returns the highest selected index at or below start, or -1 when there is none. A start of
     * -1, as with columnCount 0, gives -1 at once.
     */
    public int lastSelected( final int start ) {

        // Scan downward.
        for (int i = start; i > -1; i--) {

            if (get( getDocument(), i, "Select_" ).booleanValue()) {
                // Returns the first match from the top.
                return i;
            }
        }

        // -1 when nothing is selected.
        return -1;
    }




    /**
     * Makes the working document a new copy of the original, removes every value from it, and adds
     * back a fixed list of report settings followed by the indexed columns with defaults filled
     * in. It then translates internal names and finishes with the original's state.
     */
    public void setDefinition( final Document original ) {

        // The copy is installed before it is emptied, so every later getDocument() call works on
        // the copy.
        setDocument( new Document( original ) );

        Document document = getDocument();

        // The original's state is applied to the copy first. It is set again at the end, after the
        // edits.
        document.setState( original.getState() );

        // Values are removed by position 0 until none are left.
        while (document.size() > 0) {
            document.removeValue( 0 );
        }

        // One try block wraps all the additions, so a DuplicateValueException skips every addition
        // after the one that failed.
        try {

            // Access rights are taken from the original through AccessManager.
            document.setAccessRights( AccessManager.getRights( original, true ) );

            // Name is added with a third argument of true. Every other value here uses false.
            document.addValue( "Name", original.getValue( "Name" ), true );
            // Title.
            document.addValue( "Title", original.getValue(
                    "Title" ), false );
            // DocumentType.
            document.addValue( "DocumentType", original.getValue(
                    "DocumentType" ), false );
            // Datastore.
            document.addValue( "Datastore", original.getValue(
                    "Datastore" ), false );
            // Interval.
            document.addValue( "Interval", original.getValue( "Interval" ), false );
            // Period.
            document.addValue( "Period", original.getValue( "Period" ), false );
            // PeriodStart.
            document.addValue( "PeriodStart", original.getValue( "PeriodStart" ), false );
            // PeriodEnd.
            document.addValue( "PeriodEnd", original.getValue( "PeriodEnd" ), false );

            // MaxAge.
            document.addValue( "MaxAge", original.getValue( "MaxAge" ), false );
            // Currency.
            document.addValue( "Currency", original.getValue( "Currency" ), false );
            // CurrencyDateSource.
            document.addValue( "CurrencyDateSource", original.getValue( "CurrencyDateSource" ), false );

            // BulkOptimizer.
            document.addValue( "BulkOptimizer", original.getValue( "BulkOptimizer" ), false );
            // BulkSize.
            document.addValue( "BulkSize", original.getValue( "BulkSize" ), false );

            // LinesPerPage.
            document.addValue( "LinesPerPage", original.getValue( "LinesPerPage" ), false );
            // ReportPageBreak.
            document.addValue( "ReportPageBreak", original.getValue( "ReportPageBreak" ), false );
            // PageCounter.
            document.addValue( "PageCounter", original.getValue( "PageCounter" ), false );
            // HideSpaces.
            document.addValue( "HideSpaces", original.getValue( "HideSpaces" ), false );
            // ShowTitle.
            document.addValue( "ShowTitle", original.getValue( "ShowTitle" ), false );
            // ShowAutoringInformation.
            document.addValue( "ShowAutoringInformation", original.getValue( "ShowAutoringInformation" ), false );
            // SumsOnly.
            document.addValue( "SumsOnly", original.getValue( "SumsOnly" ), false );
            // GroupMode.
            document.addValue( "GroupMode", original.getValue( "GroupMode" ), false );
            // ShowSubTotals.
            document.addValue( "ShowSubTotals", original.getValue( "ShowSubTotals" ), false );
            // ShowTotals.
            document.addValue( "ShowTotals", original.getValue( "ShowTotals" ), false );
            // SubTotals.
            document.addValue( "SubTotals", original.getValue( "SubTotals" ), false );
            // Totals.
            document.addValue( "Totals", original.getValue( "Totals" ), false );
            // ShowSubTotalsInCharts.
            document.addValue( "ShowSubTotalsInCharts", original.getValue( "ShowSubTotalsInCharts" ), false );
            // ShowTotalsInCharts.
            document.addValue( "ShowTotalsInCharts", original.getValue( "ShowTotalsInCharts" ), false );
            // ShowEmptyTables.
            document.addValue( "ShowEmptyTables", original.getValue( "ShowEmptyTables" ), false );
            // ShowIndex.
            document.addValue( "ShowIndex", original.getValue( "ShowIndex" ), false );
            // ShowIdAsLink.
            document.addValue( "ShowIdAsLink", original.getValue( "ShowIdAsLink" ), false );
            // ShowHeader.
            document.addValue( "ShowHeader", original.getValue( "ShowHeader" ), false );
            // PageHeader.
            document.addValue( "PageHeader", original.getValue( "PageHeader" ), false );
            // PageFooter.
            document.addValue( "PageFooter", original.getValue( "PageFooter" ), false );
            // ReportHeader.
            document.addValue( "ReportHeader", original.getValue( "ReportHeader" ), false );
            // ReportFooter.
            document.addValue( "ReportFooter", original.getValue( "ReportFooter" ), false );
            // DefaultFont.
            document.addValue( "DefaultFont", original.getValue( "DefaultFont" ), false );
            // DefaultFontSize.
            document.addValue( "DefaultFontSize", original.getValue( "DefaultFontSize" ), false );
            // TitleFontSize.
            document.addValue( "TitleFontSize", original.getValue( "TitleFontSize" ), false );
            // SumsBold.
            document.addValue( "SumsBold", original.getValue( "SumsBold" ), false );
            // SumsItalic.
            document.addValue( "SumsItalic", original.getValue( "SumsItalic" ), false );
            // SumsBackgroundColor.
            document.addValue( "SumsBackgroundColor", original.getValue( "SumsBackgroundColor" ), false );
            // SumsForegroundColor.
            document.addValue( "SumsForegroundColor", original.getValue( "SumsForegroundColor" ), false );
            // HeaderBackgroundColor.
            document.addValue( "HeaderBackgroundColor", original.getValue( "HeaderBackgroundColor" ), false );
            // HeaderForegroundColor.
            document.addValue( "HeaderForegroundColor", original.getValue( "HeaderForegroundColor" ), false );
            // AlternativeBackgroundColor.
            document.addValue( "AlternativeBackgroundColor", original.getValue( "AlternativeBackgroundColor" ), false );
            // PaperSize.
            document.addValue( "PaperSize", original.getValue( "PaperSize" ), false );
            // LandscapeMode.
            document.addValue( "LandscapeMode", original.getValue( "LandscapeMode" ), false );
            // CollectionDisplay.
            document.addValue( "CollectionDisplay", original.getValue( "CollectionDisplay" ), false );
            // ClassicDurationFormat.
            document.addValue( "ClassicDurationFormat", original.getValue( "ClassicDurationFormat" ), false );

            // The CSV settings bound on the CSV tab are copied here.
            document.addValue( "CSV_ValueSeparator", original.getValue( "CSV_ValueSeparator" ), false );
            // CSV_CollectionSeparator.
            document.addValue( "CSV_CollectionSeparator", original.getValue( "CSV_CollectionSeparator" ), false );
            // CSV_ReplaceLineFeeds.
            document.addValue( "CSV_ReplaceLineFeeds", original.getValue( "CSV_ReplaceLineFeeds" ), false );
            // CSV_UseAlwaysQuotes.
            document.addValue( "CSV_UseAlwaysQuotes", original.getValue( "CSV_UseAlwaysQuotes" ), false );

            // The settings of the extra tab are copied here.
            document.addValue( "OpenOffice_OutputFormat", original.getValue( "OpenOffice_OutputFormat" ), false );
            // TableName of the extra tab.
            document.addValue( "OpenOffice_TableName", original.getValue( "OpenOffice_TableName" ), false );
            // Template of the extra tab.
            document.addValue( "OpenOffice_Template", original.getValue( "OpenOffice_Template" ), false );

            // Chart settings, copied whether or not the ChartReport module is present.
            document.addValue( "ChartType", original.getValue( "ChartType" ), false );
            // ChartFileFormat.
            document.addValue( "ChartFileFormat", original.getValue( "ChartFileFormat" ), false );
            // ChartWidth.
            document.addValue( "ChartWidth", original.getValue( "ChartWidth" ), false );
            // ChartHeight.
            document.addValue( "ChartHeight", original.getValue( "ChartHeight" ), false );
            // ChartLegend.
            document.addValue( "ChartLegend", original.getValue( "ChartLegend" ), false );

            // Action always starts from the same fixed value and is not copied from the original.
            document.addValue( "Action", new Value( (byte) 0 ), false );
            // HasInternalFieldnames is copied here so that translateReport at the end of this
            // method knows whether the names still need translating.
            document.addValue( "HasInternalFieldnames", original.getValue( "HasInternalFieldnames" ), false );
            // FixHeader.
            document.addValue( "FixHeader", original.getValue( "FixHeader" ), false );
            // FormatValue.
            document.addValue( "FormatValue", original.getValue( "FormatValue" ), false );
            // WrapTextInCells.
            document.addValue( "WrapTextInCells", original.getValue( "WrapTextInCells" ), false );
            // SumsFont.
            document.addValue( "SumsFont", original.getValue( "SumsFont" ), false );
            // SumsFontSize.
            document.addValue( "SumsFontSize", original.getValue( "SumsFontSize" ), false );

            // User.
            document.addValue( "User", original.getValue( "User" ), false );
            // Note.
            document.addValue( "Note", original.getValue( "Note" ), false );

        } catch (DuplicateValueException exception) {
            // Ignored.
        }

        // Columns are counted again from zero as they are re-added.
        columnCount = 0;

        // Column indexes are read in order and stop at the first missing FieldName_ value, so any
        // later columns are left out.
        for (int i = 0; original.hasValue( "FieldName_" + i ); i++) {

            // Each indexed value may be missing in the original. Missing values get the defaults
            // set below.
            Value visible = original.getValue( "Visible_" + i );
            // Flat.
            Value flat = original.getValue( "Flat_" + i );
            // Aggregate.
            Value aggregate = original.getValue( "Aggregate_" + i );
            // Group.
            Value group = original.getValue( "Group_" + i );
            // PageBreak.
            Value pageBreak = original.getValue( "PageBreak_" + i );
            // Formula.
            Value formula = original.getValue( "Formula_" + i );
            // Caption.
            Value caption = original.getValue( "Caption_" + i );
            // ChartData.
            Value chartData = original.getValue( "ChartData_" + i );
            // ValueBasedFormat.
            Value valueBasedFormat = original.getValue( "ValueBasedFormat_" + i );
            // NumberFormat.
            Value numberFormat = original.getValue( "NumberFormat_" + i );
            // SortKey.
            Value sortKey = original.getValue( "SortKey_" + i );
            // Asc.
            Value asc = original.getValue( "Asc_" + i );
            // Width in percent.
            Value columnWidthPercent = original.getValue( "ColumnWidth_" + i );
            // Width in pixels.
            Value columnWidthPixel = original.getValue( "ColumnWidthPixel_" + i );
            // FormulaIsValidAndInternalized.
            Value formulaIsValidAndInternalized = original.getValue( "FormulaIsValidAndInternalized_" + i );
            // PeriodicColumnMode.
            Value periodicColumnMode = original.getValue( "PeriodicColumnMode_" + i );
            // IsImported.
            Value isImported = original.getValue( "IsImported_" + i );
            // ImportKey.
            Value importKey = original.getValue( "ImportKey_" + i );
            // LookupField.
            Value lookupField = original.getValue( "LookupField_" + i );
            // importColumn gets no default and is passed on as read, which may be null.
            Value importColumn = original.getValue( "ImportColumn_" + i );
            // Mapping.
            Value mapping = original.getValue( "Mapping_" + i );
            // DefaultValue.
            Value defaultValue = original.getValue( "DefaultValue_" + i );
            // Pattern.
            Value pattern = original.getValue( "Pattern_" + i );
            // AutoTranslate.
            Value autoTranslate = original.getValue( "AutoTranslate_" + i );

            // A column is visible unless the original says otherwise.
            if (visible == null) {
                visible = new Value( true );
            }
            // Flat defaults to false.
            if (flat == null) {
                flat = new Value( false );
            }
            // Default when Aggregate_i is missing.
            if (aggregate == null) {
                aggregate = new Value( (byte) 0 );
            }
            // Group defaults to false.
            if (group == null) {
                group = new Value( false );
            }
            // PageBreak defaults to false.
            if (pageBreak == null) {
                pageBreak = new Value( false );
            }
            // Default when Formula_i is missing.
            if (formula == null) {
                formula = new Value( (byte) 0 );
            }
            // Default when Caption_i is missing.
            if (caption == null) {
                caption = new Value( (byte) 0 );
            }
            // Default when ChartData_i is missing.
            if (chartData == null) {
                chartData = new Value( (byte) 0 );
            }
            // Default when ValueBasedFormat_i is missing. update chooses the traffic light icon
            // from whether this value is null.
            if (valueBasedFormat == null) {
                valueBasedFormat = new Value( (byte) 0 );
            }
            // Default when NumberFormat_i is missing.
            if (numberFormat == null) {
                numberFormat = new Value( (byte) 0 );
            }
            // Default when SortKey_i is missing.
            if (sortKey == null) {
                sortKey = new Value( (byte) 0 );
            }
            // Sorting is ascending by default.
            if (asc == null) {
                asc = new Value( true );
            }
            // Both width values share the same default.
            if (columnWidthPercent == null) {
                columnWidthPercent = new Value( (byte) 2 );
            }
            // Default when ColumnWidthPixel_i is missing.
            if (columnWidthPixel == null) {
                columnWidthPixel = new Value( (byte) 2 );
            }
            // A formula counts as not internalized unless the original says so, which keeps
            // translateReport from rewriting it.
            if (formulaIsValidAndInternalized == null) {
                formulaIsValidAndInternalized = new Value( false );
            }
            // Default when PeriodicColumnMode_i is missing.
            if (periodicColumnMode == null) {
                periodicColumnMode = new Value( (byte) 0 );
            }
            // A column counts as imported by default.
            if (isImported == null) {
                isImported = new Value( true );
            }
            // Default when ImportKey_i is missing.
            if (importKey == null) {
                importKey = new Value( (byte) 3 );
            }
            // Default when LookupField_i is missing.
            if (lookupField == null) {
                lookupField = new Value( (byte) 0 );
            }
            // Default when Mapping_i is missing.
            if (mapping == null) {
                mapping = new Value( (byte) 7 );
            }
            // Default when DefaultValue_i is missing.
            if (defaultValue == null) {
                defaultValue = new Value( (byte) 0 );
            }
            // Default when Pattern_i is missing.
            if (pattern == null) {
                pattern = new Value( (byte) 0 );
            }
            // Auto-translate is on by default.
            if (autoTranslate == null) {
                autoTranslate = new Value( true );
            }

            // ReportUtils.add appends one column group and returns the new count. A fixed false
            // value is passed between caption and chartData and does not come from the original.
            columnCount = ReportUtils.add(
                    document, columnCount,
                    original.getValue( "FieldName_" + i ), visible, flat,
                    aggregate, group, pageBreak, formula, caption,
                    new Value( false ), chartData,
                    valueBasedFormat, numberFormat, sortKey, asc,
                    formulaIsValidAndInternalized,
                    columnWidthPercent, columnWidthPixel,
                    periodicColumnMode,
                    isImported, importKey, importColumn, lookupField, mapping, defaultValue, pattern, autoTranslate );
        }

        // validate may change the count, and later code relies on the value it returns.
        columnCount = ReportUtils.validate( document, columnCount );

        // Translate internal names to localized names:

        translateReport();

        // The rebuilt copy is marked unchanged, and the original's state is then applied again, so
        // loading a definition on its own does not make the view look modified.
        document.setUnchanged();

        // Final state taken from the original.
        document.setState( original.getState() );
    }




    /**
     * Returns the preview source shared with the Migration calls.
     */
    public PreviewData getPreviewData() {

        // May be null, which makes preview and previewInFormat show an error.
        return previewData;
    }




    /**
     * Replaces the preview source. The form is not rebuilt.
     */
    public void setPreviewData( final PreviewData previewData ) {

        // Stores the new source.
        this.previewData = previewData;
    }




    /**
     * Returns the format that preview uses.
     */
    public OutputFormat getPreviewFormat() {

        // Current preview format.
        return previewFormat;
    }




    /**
     * Replaces the preview format used by preview and by views made in createView.
     */
    public void setPreviewFormat( final OutputFormat previewFormat ) {

        // Stores the new format.
        this.previewFormat = previewFormat;
    }




    /**
     * Called when a value-based format is edited. The name is the column index as text. The method
     * stores the format, rebuilds, saves, and then translates field names while keeping state 1 if
     * the document was in it after the save.
     */
    @Override
    public void formatChanged( final String name, final ValueBasedFormats formats ) {

        // Working document.
        Document document = getDocument();

        set( Value.toInt( name ), "ValueBasedFormat_", new Value( formats.format() ) );
        // The rebuild switches the traffic light icon for that row.
        update();

        // The document is saved straight away. A BsmException is shown to the user and does not
        // stop the steps that follow.
        try {
            // Save call.
            document.save( false );
        } catch (BsmException exception) {
            // Shows the exception to the user.
            show( exception );
        }

        // The state is read after the save, so it reflects the outcome of the save.
        boolean unchanged = document.getState() == 1;

        // Translates any internal field names.
        translateReport();

        // State 1 is set again when it was observed before the translation.
        if (unchanged) {
            // Marks the document unchanged.
            document.setUnchanged();
            // Sets state 1 again.
            document.setState( (byte) 1 );
        }
    }




    /**
     * With the gui5 interface it converts the stored report to its definition documents and opens
     * the first one in a ReportDesignerView. Otherwise it opens a full ReportDesigner. The
     * conversion must return at least one document, or get(0) throws IndexOutOfBoundsException.
     */
    @Override
    public View createView( final Application application, final Document document ) {
        // Chooses the interface variant.
        if (application.gui5()) {
            // The stored report is converted into its definition documents.
            List<Document> definitionDocuments = ReportDefinitionDatastore.report2definition( document, ReportDefinitionDatastore.getInstance( application ) );
            // The view gets no preview data but does get this instance's previewFormat.
            return new ReportDesignerView( definitionDocuments.get( 0 ), null, this.previewFormat );
        } else {
            // The collections are looked up fresh from the application instead of reusing this
            // instance's field.
            ReportDesignerCollections collections = application
                    .getComponentOfType( ReportDesignerCollections.class );

            // The new designer takes this instance's previewData and previewFormat.
            return new ReportDesigner( application, collections, document, previewData, this.previewFormat );
        }
    }




    /**
     * Returns, in document order, the suffix of every FieldName_ value that is not null. For
     * example, values FieldName_0 and FieldName_4 give Values "0" and "4".
     */
    @Override
    public List<Value> getColumns( final Document document ) {

        // Result list.
        List<Value> columns = new ArrayList<Value>();

        // Walks every value by position, so the column order follows the value order in the
        // document.
        for (int i = 0; i < document.size(); i++) {
            // A FieldName_ value holding null is skipped.
            if (document.getName( i ).startsWith( "FieldName_" ) && !document.getValue( i ).isNull()) {
                // Name of the matching value.
                String name = document.getName( i );
                // Only the text after "FieldName_" is kept.
                columns.add( new Value( J.after( name, "FieldName_" ) ) );
            }
        }

        // An empty list when there are no field names.
        return columns;
    }




    /**
     * Finds the columns in the given document but reads each name through getName, which uses the
     * view's working document. The two documents can differ, as in the constructor, where the
     * original is passed after setDefinition.
     */
    @Override
    public List<String> getNames( final Document document ) {

        // Result list.
        List<String> names = new ArrayList<String>();

        // Iterates the column suffixes.
        for (Value column : getColumns( document )) {
            // Adds the name read through getName.
            names.add( getName( column ) );
        }

        // Returns the names.
        return names;
    }




    @Override
    public String getName( final Value column ) {

        // The value name is "FieldName_" followed by the column's string form, such as the "4"
        // produced by getColumns.
        return getDocument().stringValue( "FieldName_" + column );
    }




    @Override
    public void setName( final Value column, final String name ) {

        // Uses the same name layout as getName.
        getDocument().setValue( "FieldName_" + column, name );
    }




    @Override
    public String getValueBasedFormat( final Value column ) {

        // Returns null when the working document has no stored format for the column.
        return getDocument().stringValue( "ValueBasedFormat_" + column );
    }




    @Override
    public void setValueBasedFormat( final Value column, final String valueBasedFormat ) {

        // Writes the format string under "ValueBasedFormat_" plus the column's string form.
        getDocument().setValue( "ValueBasedFormat_" + column, valueBasedFormat );
    }
}
