/*
 * Edits a report definition document together with its column row documents in the GUI5 client,
 * and keeps each column's row view in the application's commit buffer under this view's ref. The
 * constructor restores the column-group display flags from user preferences, registers the
 * definition in the server's document pool and installs the default layout. Saving goes through
 * performAction: the columns are renumbered and rekeyed in the commit buffer first, the superclass
 * then saves, and each column's validity is replied afterwards. Preview and duplicate rebuild an
 * old-style report document from the definition plus its column documents via
 * ReportDefinitionDatastore.definition2report. Toggling a Show flag stores the preference and
 * queues a client event that shows or hides a group of grid columns.
 */
package com.cyteto.v20.report.designer;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.PersistenceAction;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.StopNotify;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.bdd.BddReadAction;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.flyer.FieldFlyerUtils;
import com.cyteto.v20.gui.DefaultViewCreator;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.OpenViews;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.Gui5Servlet;
import com.cyteto.v20.gui.gui5.buffer.CommitBuffer;
import com.cyteto.v20.gui.gui5.buffer.CommitBufferEntry;
import com.cyteto.v20.gui.gui5.protocol.Event;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.AbstractDocumentView;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.gui.layouts.LayoutUtils;
import com.cyteto.v20.gui.layouts.ViewFactory;
import com.cyteto.v20.gui.layouts.base.AbstractLayout;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.json.JsonBuilder;
import com.cyteto.v20.json.JsonObject;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.FormatChangeListener;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.ReportDesigner;
import com.cyteto.v20.report.ReportMaker;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.ReportUtils;
import com.cyteto.v20.report.base.ReportDesignerCollections;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.report.definitionDatastore.ReportDefinitionDatastore;
import com.cyteto.v20.report.export.ReportExport;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.FileUtils;
import com.cyteto.v20.util.SortOrder;
import com.cyteto.v20.util.file.UploadListener;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the interface to edit the {@link ReportDefinition}, which is stored
 * in the built-in datastore.
 *
 */
public class ReportDesignerView extends AbstractDocumentView
    implements DefaultViewCreator, FormatChangeListener, ReportDesignerAdapter {

  /**
   * Entity ref for the designer; the constructor derives a per-definition ref from its entity, and
   * createNewInstance compares instance ids against that per-definition ref.
   */
  public static final Gui5Ref REF = new Gui5Ref( "ReportDesigner" );

  /**
   * May be null, as createNewInstance passes null; preview and previewInFormat then only show "No
   * data found".
   */
  private PreviewData previewData;
  /**
   * Starts as VIEW, is replaced by the format picked in previewInFormat, and is handed on to every
   * view this one creates.
   */
  private OutputFormat previewFormat = OutputFormat.VIEW;

  /**
   * Cached list of selectable field names, filled in the constructor, lazily by
   * getAvailableFieldNames when still null, and extended by more().
   */
  private ValueList fieldNames;
  private Collection<String> linkedFieldNames;
  private Collection<String> nonLinkedFieldNames;

  /**
   * Wraps an empty document with no application and sets up no ref, layout or flags; views built
   * from such an instance by createView get null preview data and the VIEW format.
   */
  public ReportDesignerView() {
    super( new Document( (Application)null ), false, false );
  }

  /**
   * The order matters: the ref and preview settings are set first, field names are then computed
   * from the current columns, and the flags are restored before the document is registered and the
   * layout is installed, so the installed layout sees the restored flags.
   */
  public ReportDesignerView( Document definition, PreviewData previewData, OutputFormat previewFormat ) {

    super( definition, false, false );
    setRef( new Gui5Ref( REF.getEntity(), definition ) );

    this.previewData = previewData;
    this.previewFormat = previewFormat;

    setActionListener( new ActionListenerHelper( this ) );
    // getNames reads the columns of the document already passed to super, resolving each one
    // through getColumn, which can open column views with this view as their parent.
    fieldNames = Migration.findAvailableFields( application, previewData, this, "ReportDesignerFieldNames", getNames( definition ), linkedFieldNames, nonLinkedFieldNames );

    // Currency date sources are looked up only when the MultiCurrency2 module is present, using
    // the definition's Datastore and DocumentType.
    if ( application.hasModule( "MultiCurrency2" ) ) {
      Migration.findAvailableCurrencyDateSources( application, definition.stringValue( "Datastore" ), definition.stringValue( "DocumentType" ), "Report_AvailableCurrencyDateSources" );
    }

    Document document = getDocument();

    // Each flag comes from the "report.designer." preference, or a default when none is stored,
    // and is then marked unchanged so restoring a preference does not count as an edit of the
    // definition.
    Value value = document.getValue( "ShowData" );
    value.setValue( getFlag( "ShowData", true ) );
    value.setUnchanged();

    value = document.getValue( "ShowDiagram" );
    value.setValue( getFlag( "ShowDiagram", false ) );
    value.setUnchanged();

    value = document.getValue( "ShowFormat" );
    value.setValue( getFlag( "ShowFormat", false ) );
    value.setUnchanged();

    value = document.getValue( "ShowFigure" );
    value.setValue( getFlag( "ShowFigure", true ) );
    value.setUnchanged();

    value = document.getValue( "ShowImport" );
    value.setValue( getFlag( "ShowImport", false ) );
    value.setUnchanged();

    // Publishes the definition in the server's document pool under its client id as an update;
    // toggleColumns repeats this registration after every flag change.
    Server.getServer().getDocumentPool().put( document.getClientId(), new DocumentLink( document ), document.getDatastore(), PersistenceAction.Update );

    // The Figures field set starts collapsed.
    Layout layout = LayoutUtils.getDefaultLayout( this );
    ( (AbstractLayout)layout ).setFieldSetExpanded( "Figures", false );
    ViewFactory.install( layout, getDocument(), this, true );

    OpenViews.beforeViewCreation( this );

    redisplay();

  }


  /**
   * Reopening builds a fresh designer around the same document, keeping its preview data and
   * format.
   */
  @Override
  protected AbstractDocumentView createNewInstanceForReopen() {
    return new ReportDesignerView( getDocument(), previewData, previewFormat );
  }


  /**
   * A ref whose instance matches this view's instance returns this view. Any other ref loads the
   * definition from a link built from its instance string, and the new view has no preview data,
   * so previews there report no data.
   */
  @Override
  public Gui5EnabledView createNewInstance( Gui5Ref ref ) throws MalformedDocumentLinkException, DataNotFoundException {
    String instanceId = ref.getInstance();
    if ( J.equal( getRef().getInstance(), ref.getInstance() ) ) {
      return this;
    }
    else {
      DocumentLink link = new DocumentLink( instanceId );
      Document definition = application.load( link );
      return new ReportDesignerView( definition, null, previewFormat );
    }
  }


  public void preview( ActionEvent actionEvent, View source ) throws BsmException {
    if ( previewData == null ) {
      showError( application.getCaption( "System", "No data found" ) );
    }
    else {
      preview();
    }
  }


  /**
   * Opens a dialog with a Format field backed by the output-format collection; confirming fires
   * SelectPreviewFormatOK, which selects the format and previews, and any other command only
   * closes the dialog.
   */
  public void previewInFormat( ActionEvent actionEvent, View source ) throws BsmException {
    if ( previewData == null ) {
      showError( application.getCaption( "System", "No data found" ) );
    }
    else {
      String message = application.getCaption( "Application", "Please select" );

      Document data = new Document( application );
      data.addValue( "Format", new Value( previewFormat.getName() ), false );
      data.setProperty( "Format", "Collection", ReportManager.getOutputFormatsCollectionName( application ) );
      data.setProperty( "Format", "OnConfirm", "actionEvent:SelectPreviewFormatOK" );

      application.show( new SimpleInputDialog( message, data, new ExtendedActionListener() {
        @Override
        public void actionPerformed( ActionEvent actionEvent ) throws Exception {
          View view = (View)actionEvent.getSource();
          Document document = view.getDocument();
          if ( actionEvent.getActionCommand().equals( "SelectPreviewFormatOK" ) ) {
            String formatName = document.stringValue( "Format" );
            try {
              // An unknown format name leaves previewFormat at its previous value, and the preview
              // still runs in that format.
              previewFormat = OutputFormat.forName( formatName );
            }
            catch ( ClassNotFoundException ex ) {
              // ignore
            }
            view.close();
            preview();
          }
          else {
            view.close();
          }
        }
      }, "SelectPreviewFormat", "SelectPreviewFormat" ) );

    }
  }


  /**
   * Collects each column's document through its row view and converts definition plus columns into
   * an old-style report document. The definition's change state is copied onto it, so the preview
   * sees, for example, New for a definition not yet saved.
   */
  private void preview() throws BsmException {

    Document definition = getDocument();

    DocumentList columns = new DocumentList();
    for ( Value columnLink : getDocument().collectionValue( "Columns" ) ) {
      columns.add( getColumnView( columnLink ).getDocument() );
    }

    Document reportDefinitionDocument = ReportDefinitionDatastore.definition2report( definition, columns );
    reportDefinitionDocument.setChangeState( definition.getChangeState() );

    ReportDefinition reportDefinition = new ReportDefinition( reportDefinitionDocument );

    Migration.preview( application, reportDefinition, reportDefinitionDocument, previewData, this, previewFormat );

  }


  /**
   * hasUnsavedData(true) blocks the import until the definition has been saved; only then is the
   * import handed the preview data and the definition.
   */
  public void importData( ActionEvent actionEvent, View source ) throws BsmException, IOException, ParseException {

    if ( hasUnsavedData( true ) ) {
      showMessage( Loc.error( "Please save the document first" ) );
    }
    else {
      Migration.importData( application, previewData, this, getDocument() );
    }

  }


  /**
   * Edits the Mapping of the selected columns, or of all columns when none is selected. The dialog
   * gets one field per column, named after its FieldName and prefilled with its Mapping, and on OK
   * each edited value is written back to the column found under that name.
   */
  public void editImportMappings( ActionEvent event, View view ) {

    Document document = getDocument();

    Map<String, Document> columns = new HashMap<>();

    ValueList values = document.collectionValue( "Columns" );
    ValueList selected = values.getSelected();
    if ( selected.isEmpty() ) {
      selected = values;
    }

    Document data = new Document( application );
    for ( Value value : selected ) {
      try {
        // A column that cannot be resolved is skipped without a message and gets no field in the
        // dialog.
        Document column = getColumn( value );
        String name = column.stringValue( "FieldName" );
        Value mapping = column.getValue( "Mapping" );
        data.addValue( name, (byte)7 );
        data.setProperty( name, "DefaultType", "STRING" );
        data.setProperty( name, "NewRows", "1" );
        data.setValue( name, mapping );
        // If two selected columns share a FieldName, the map keeps only the later one, so only it
        // receives the edited mapping.
        columns.put( name, column );
      }
      catch ( Exception e ) {
      }
    }

    SimpleInputDialog sid = new SimpleInputDialog( application );
    sid.setWindowTitle( Loc.name( "Mapping" ).toString( application ) );
    // Every dialog command closes the dialog, but only OK writes the values back.
    sid.setup( data, sidEvent -> {
      String cmd = sidEvent.getActionCommand();
      View sidView = (View)sidEvent.getSource();
      Document sidData = sidView.getDocument();
      if ( cmd.equals( "OK" ) ) {
        for ( String name : sidData.getFieldNames() ) {
          Value value = sidData.getValue( name );
          Document column = columns.get( name );
          column.setValue( "Mapping", value );
        }
      }
      sidView.close();
    } );
    application.showLeft( sid );


  }


  /**
   * Lists every ReportDefinition document in the ReportDefinitions view.
   */
  public void showAvailableReports( ActionEvent actionEvent, View source ) throws BsmException {

    Query query = Query.create( "ReportDefinition" );
    application.show( application.perform( query, "ReportDefinitions" ) );

  }


  public void showParameters( ActionEvent actionEvent, View view ) {
    Migration.showParameters( application );
  }


  public void showInternalFieldNames( ActionEvent event, View view ) throws Exception {
    Migration.showInternalFieldNames( application, getDocument().stringValue( "Id" ) );
  }


  public void createBlock( ActionEvent actionEvent, View source ) throws BsmException {

    application.show( application.create( "Blocks", "Block" ) );

  }


  public void showBlocks( ActionEvent actionEvent, View source ) throws BsmException {

    application.show( application.perform( new Query(), "Blocks" ) );

  }


  /**
   * Does nothing when DocumentType is null or blank. Otherwise it builds a standard report from
   * the type's Default template, splits it into definition rows, and replaces the source view with
   * a designer whose column rows are registered.
   */
  public void createDefaultReport( ActionEvent actionEvent, View source ) throws BsmException {

    Document document = source.getDocument();

    String documentType = document.stringValue( "DocumentType" );

    if ( documentType != null && documentType.trim().length() > 0 ) {
      DocumentTemplate template = application.getTemplate( "Default", documentType );

      ReportDefinition reportDefinitionObject = new StandardReport( application, document.stringValue( "Id" ), template );
      Document oldStyleDocument = reportDefinitionObject.toDocument( application );

      List<Document> documents = ReportDefinitionDatastore.report2definition( oldStyleDocument, ReportDefinitionDatastore.getInstance( application ) );
      // report2definition returns the definition first and the column rows after it, which is why
      // registerRowViews starts at index 1.
      Document reportDefinition = documents.get( 0 );

      source.close();
      ReportDesignerView view = new ReportDesignerView( reportDefinition, previewData, previewFormat );
      view.registerRowViews( documents );
      application.show( view );

    }

  }


  /**
   * Copies the current definition and its columns into a new report that has no primary key, is
   * owned by the current user and has a replaced Name. The copy is then split back into definition
   * and column rows and opened in a new designer.
   */
  public void duplicate( ActionEvent actionEvent, View view ) throws BsmException {

    Document definition = getDocument();

    DocumentList columns = new DocumentList();
    for ( Value columnLink : getDocument().collectionValue( "Columns" ) ) {
      columns.add( getColumnView( columnLink ).getDocument() );
    }

    // Copied before conversion, so the source's Id can be put back on the duplicate afterwards.
    Value id = new Value( definition.getValue( "Id" ) );

    Document report = ReportDefinitionDatastore.definition2report( definition, columns );

    Document newReport = new Document( report, false, true );
    newReport.setPrimaryKey( null );
    application.getAccessManager().setOwner( newReport, application.getUser() );
    newReport.setValue( "Name", new Value( (byte)0 ) );

    List<Document> newDefinitionRows = ReportDefinitionDatastore.report2definition( newReport, ReportDefinitionDatastore.getInstance( application ) );

    Document newDefinition = newDefinitionRows.get( 0 );

    // Register view for existing document - then clean up the document
    StopNotify notify = newDefinition.stopNotify();
    // While notifications are stopped, the view and its row views are built with a null Id. The
    // original Id is then restored and marked unchanged, the whole document is marked untouched,
    // and notifications resume only after this cleanup.
    newDefinition.setValue( "Id", new Value( (byte)0 ) );
    ReportDesignerView newView = new ReportDesignerView( newDefinition, previewData, previewFormat );
    newView.registerRowViews( newDefinitionRows );

    newDefinition.setValue( "Id", id );
    newDefinition.getValue( "Id" ).setUnchanged();
    newDefinition.setUntouched();

    notify.restart();

    application.showView( newView );

  }


  public void openColumn( ActionEvent actionEvent, View source ) throws BsmException {
  }


  /**
   * The five Show flags never reach the superclass; they go to toggleColumns, which stores them
   * itself and updates the grid.
   */
  @Override
  public void setFieldValue( String name, Value value ) {
    if ( columnGroupFlags.contains( name ) ) {
      toggleColumns( name, value );
    }
    else {
      super.setFieldValue( name, value );
    }
  }


  /**
   * Each flag is "Show" followed by a group key of columnGroups. For example, "ShowFormat" selects
   * the Caption, NumberFormat, ColumnWidth and ColumnWidthPixel columns.
   */
  private static final List<String> columnGroupFlags = new ArrayList<>();
  private static final Map<String, String[]> columnGroups = new HashMap<>();
  static {
    columnGroupFlags.add( "ShowData" );
    columnGroupFlags.add( "ShowDiagram" );
    columnGroupFlags.add( "ShowFormat" );
    columnGroupFlags.add( "ShowFigure" );
    columnGroupFlags.add( "ShowImport" );
    columnGroups.put( "Data", new String[] { "FieldName", "Formula", "Aggregate", "Group", "PageBreak", "Visible", "SortKey", "Asc" } );
    columnGroups.put( "Diagram", new String[] { "ChartData" } );
    columnGroups.put( "Format", new String[] { "Caption", "NumberFormat", "ColumnWidth", "ColumnWidthPixel" } );
    columnGroups.put( "Figure", new String[] { "PeriodicColumnMode", "Flat" } );
    columnGroups.put( "Import", new String[] {"IsImported", "ImportKey", "LookupField", "ImportColumn", "Mapping", "DefaultValue", "Pattern", "AutoTranslate" } );
  }


  /**
   * The name must be one of columnGroupFlags, because the group is the name minus its first four
   * characters and is looked up in columnGroups. The new value is stored in the definition and in
   * the user preferences, and a toggleGridColumns event is queued.
   */
  public void toggleColumns( String name, Value value ) {

    String group = name.substring( 4 );
    boolean show = value.booleanValue();

    // Preserve selection
    Value v = getDocument().getValue( name );
    v.setValue( show );
    v.setUnchanged();
    application.getUserPreferences().set( "report.designer." + name, value );

    Document document = getDocument();
    Server.getServer().getDocumentPool().put( document.getClientId(), new DocumentLink( document ), document.getDatastore(), PersistenceAction.Update );

    Event e = new Event( getRef(), "toggleGridColumns", "Columns" );
    JsonBuilder json = JsonBuilder.getInstance();
    String[] columns = columnGroups.get( group );
    JsonObject.Entry[] entries = new JsonObject.Entry[ columns.length ];
    for ( int i = 0; i < columns.length; i++ ) {
      String column = columns[ i ];
      // FieldName is always sent as visible. For example, turning ShowData off sends FieldName
      // true and Formula, Aggregate, Group, PageBreak, Visible, SortKey and Asc false.
      entries[ i ] = json.entry( column, column.equals( "FieldName" ) ? true : show );
    }
    e.setData( json.object( entries ) );

    ( (Gui5Application)application ).getCurrentTransaction().getEvents().add( e );

  }


  /**
   * Reads the preference "report.designer." plus the flag name, returning defaultValue when
   * J.isNull reports no stored value.
   */
  private boolean getFlag( String flag, boolean defaultValue ) {
    Value value = application.getUserPreferences().get( "report.designer." + flag );
    if ( J.isNull( value ) ) {
      return defaultValue;
    }
    else {
      return value.booleanValue();
    }
  }


  public void onConfirm_Period( ActionEvent actionEvent, View source ) throws BsmException {
    Migration.confirmPeriod( application, source.getDocument() );
  }


  public void onConfirm_Timespan( ActionEvent event, View view ) {
    Migration.confirmTimespan( application, view.getDocument() );
  }


  /**
   * param is the column's link string. Only a FieldName ending in "..." triggers anything: the
   * field list is extended, and the FieldName dropdown is reloaded in every child view the commit
   * buffer holds under this view's ref.
   */
  public void more( ActionEvent actionEvent, View source, String param ) {
    Document columnDoc = getColumn( new Value( param ) );
    String fieldName = columnDoc.stringValue( "FieldName" );
    if ( fieldName.endsWith( "..." ) ) {
      Migration.moreAvailableFields( application, this, previewData, fieldName, "ReportDesignerFieldNames", fieldNames );
      Gui5Application gui5Application = (Gui5Application)application;
      CommitBuffer buffer = gui5Application.getCommitBuffer();
      Set<Gui5Ref> columnRefs = buffer.getChildren( getRef() );
      if ( columnRefs != null ) {
        for ( Gui5Ref columnRef : columnRefs ) {
          CommitBufferEntry columnEntry = buffer.get( columnRef );
          if ( columnEntry != null ) {
            gui5Application.reloadDropdowns( columnEntry.getView(), "FieldName" );
          }
        }
      }
    }
  }


  /**
   * Opens the value-based format editor for the column named by its link string. This view is
   * passed along, and formatChanged is its FormatChangeListener callback that writes a chosen
   * format back.
   */
  public void valueBasedFormat( ActionEvent actionEvent, View source, String param ) {
    Document columnDoc = getColumn( new Value( param ) );
    Migration.valueBasedFormats( application, previewData, this, new Value( columnDoc ) );
  }


  /**
   * name is the column's link string. The serialized format goes to the resolved column and to
   * every loaded column in Columns whose link string equals name. The definition is then saved
   * without reopening.
   */
  @Override
  public void formatChanged( String name, ValueBasedFormats formats ) {

    Value format = new Value( formats.format() );

    Document columnDoc = getColumn( new Value( name ) );
    columnDoc.set( "ValueBasedFormat", format );

    ValueList columns = getFieldValue( "Columns" ).collectionValue();
    for ( Value value : columns ) {
      if ( name.equals( value.stringValue() ) ) {
        Document column = value.documentLinkValue().checkDocument();
        if ( column != null ) {
          column.setValue( "ValueBasedFormat", format );
        }
      }
    }

    Gui5Application gui5Application = (Gui5Application)application;

    // Save
    ChangeState oldState = getDocument().getChangeState();
    performAction( gui5Application, "SaveNoReopen", getRef(), null, null, gui5Application.getCurrentTransaction() );

    // Refresh the columns grid
    if ( oldState.isPersistent() ) {
      GUI5.updateGrid( gui5Application, this, "Columns", columns, columns, false );
    }

  }


  /**
   * GUI5 applications get a ReportDesignerView. Other applications get the old ReportDesigner on
   * the Report loaded by Id from the Reports datastore, or a message view when that report does
   * not exist.
   */
  @Override
  public View createView( Application application, Document document ) {
    if ( application instanceof Gui5Application ) {
      return new ReportDesignerView( document, previewData, previewFormat );
    }
    else {
      String reportName = document.stringValue( "Id" );
      try {
        Document reportDocument = application.load( new DocumentLink( "Reports", "Report", new Value( reportName ) ) );
        ReportDesignerCollections collections = ReportDesignerCollections.getInstance();
        return new ReportDesigner( application, collections, reportDocument, previewData, previewFormat );
      }
      catch ( DataNotFoundException ex ) {
        return application.createMessageView( ex, ex.getLocalizedMessage( application ) );
      }
    }
  }


  @Override
  public void tuneFieldComponent( FieldComponent fieldComponent ) {

    if ( fieldComponent.getName().equals( "Columns" ) ) {
      createListConfig( fieldComponent );
    }

  }


  /**
   * The Columns grid shows NewRows blank rows under GUI5, or 5 when that property is absent, and
   * lets rows be reordered but not sorted by column. It offers the two conditional format actions
   * and More, which fires actionEvent:More and so reaches more().
   */
  private void createListConfig( FieldComponent fieldComponent ) {

    ListConfig listConfig = new ListConfig();
    if ( application.gui5() ) {
      Value value = getDocument().getProperty( "Columns", "NewRows" );
      int newRows = J.notNull( value ) ? value.intValue() : 5;
      listConfig.setNewRows( newRows );
    }
    listConfig.setOrderRows( true );
    listConfig.setSortableColumns( false );

    listConfig.addRowAction( ConditionalReportColumnActions.HAS_NO_FORMAT );
    listConfig.addRowAction( ConditionalReportColumnActions.HAS_FORMAT );

    // more
    listConfig.addRowAction( new RowAction( "More", "more_i1_16.gif", Loc.name( "More" ), "actionEvent:More" ) );

    fieldComponent.setListConfig( listConfig );

    Document document = getDocument();

    DocumentTemplate template = application.getTemplate( "ReportDefinitions", "ReportDefinitionColumn" );
    SimpleColumnConfig columnConfig = new SimpleColumnConfig( application );
    // The column groups are added in a fixed order, each one visible according to its flag; the
    // Import group exists only when the ReportImport module is present.
    createColumnConfig( columnConfig, template, columnGroups.get( "Data" ), document.booleanValue( "ShowData" ) );
    createColumnConfig( columnConfig, template, columnGroups.get( "Diagram" ), document.booleanValue( "ShowDiagram" ) );
    createColumnConfig( columnConfig, template, columnGroups.get( "Format" ), document.booleanValue( "ShowFormat" ) );
    createColumnConfig( columnConfig, template, columnGroups.get( "Figure" ), document.booleanValue( "ShowFigure" ) );
    if ( application.hasModule( "ReportImport" ) ) {
      createColumnConfig( columnConfig, template, columnGroups.get( "Import" ), document.booleanValue( "ShowImport" ) );
    }
    fieldComponent.setColumnConfig( columnConfig );

  }


  /**
   * Every name must be a field of the template. FieldName can never be hidden and keeps its
   * default visibility, while every other column starts visible or hidden according to the flag.
   */
  private void createColumnConfig( SimpleColumnConfig columnConfig, DocumentTemplate template, String[] columns, boolean visible ) {
    for ( String name : columns ) {
      DocumentField field = template.getField( name );
      ListColumn column = new ListColumn(
          field.getName(),
          field.getCaption(),
          SortOrder.UNSORTED,
          field,
          null,
          ColumnType.VALUE,
          null,
          false,
          EditorType.forField( field ),
          null );
      if ( name.equals( "FieldName" ) ) {
        column.setHideable( false );
      }
      else {
        column.setVisible( visible );
      }
      columnConfig.add( column );
    }
  }


  /**
   * Fills the cache on first use with no preference key, unlike the constructor's
   * "ReportDesignerFieldNames".
   */
  public ValueList getAvailableFieldNames() {
    if ( fieldNames == null ) {
      fieldNames = Migration.findAvailableFields( application, previewData, this, null, getNames( getDocument() ), linkedFieldNames, nonLinkedFieldNames );
    }
    return fieldNames;
  }


  /**
   * Fetches the column's row view through the GUI5 application and makes this view its parent. A
   * null link gives null, and a failure is shown to the user and also gives null.
   */
  private Gui5EnabledView getColumnView( Value link ) {
    if ( link != null ) {
      Gui5Ref columnRef = new Gui5Ref( link.documentLinkValue() );
      if ( columnRef != null ) {
        try {
          Gui5EnabledView columnView = ( (Gui5Application)application ).getView( columnRef, true );
          columnView.setParentView( this );
          return columnView;
        }
        catch ( Exception ex ) {
          application.show( ex );
          return null;
        }
      }
    }
    return null;
  }


  /**
   * Uses the linked document if it is already loaded, and otherwise fetches it through the row
   * view addressed by the link string. A failure is shown and leaves the result null.
   */
  private Document getColumn( Value link ) {
    Document columnDoc = link.documentLinkValue().checkDocument();
    if ( columnDoc == null ) {
      Gui5Ref ref = new Gui5Ref( link.stringValue() );
      try {
        Gui5EnabledView columnView = ( (Gui5Application)application ).getView( ref, true );
        columnView.setParentView( this );
        columnDoc = columnView.getDocument();
      }
      catch ( Exception ex ) {
        application.show( ex );
      }
    }
    return columnDoc;
  }


  /**
   * Reads the Columns of this view's own document and keeps, in order, only the links whose
   * document resolves, is not New, and has a non-null FieldName. Load failures are logged and the
   * column is skipped.
   */
  @Override
  public List<Value> getColumns( Document document ) {

    List<Value> columns = new ArrayList<>();
    for ( Value link : getDocument().collectionValue( "Columns" ) ) {
      Document column = link.documentLinkValue().checkDocument();
      if ( column == null ) {
        try {
          column = application.getDocument( link.documentLinkValue() );
        }
        catch ( BsmException ex ) {
          application.log( ex );
        }
      }
      if ( column != null && column.getChangeState() != ChangeState.New ) {
        if ( ! column.getValue( "FieldName" ).isNull() ) {
          columns.add( link );
        }
      }
    }
    return columns;

  }


  /**
   * One FieldName per column from getColumns, in grid order; duplicates are kept.
   */
  @Override
  public List<String> getNames( Document document ) {
    List<String> names = new ArrayList<>();
    for ( Value column : getColumns( document ) ) {
      String name = getColumn( column ).stringValue( "FieldName" );
      names.add( name );
    }
    return names;
  }


  /**
   * This accessor and the three below need the column document to be loaded already; unlike
   * getColumn, they do not fall back to the row view.
   */
  @Override
  public String getName( Value column ) {
    Document columnDoc = column.documentLinkValue().checkDocument();
    return columnDoc.stringValue( "FieldName" );
  }


  @Override
  public void setName( Value column, String name ) {
    Document columnDoc = column.documentLinkValue().checkDocument();
    columnDoc.setValue( "FieldName", name );
  }


  @Override
  public String getValueBasedFormat( Value column ) {
    Document columnDoc = column.documentLinkValue().checkDocument();
    return columnDoc.stringValue( "ValueBasedFormat" );
  }


  @Override
  public void setValueBasedFormat( Value column, String valueBasedFormat ) {
    Document columnDoc = column.documentLinkValue().checkDocument();
    columnDoc.setValue( "ValueBasedFormat", valueBasedFormat );
  }


  /**
   * A new row's Id is the current column count plus its new-link index. For example, with 3
   * columns, new row index 1 gets Id 4. The row also gets ReportId, and is then marked unchanged
   * and untouched, so these preset keys are not counted as its own edits.
   */
  @Override
  protected Document createEditRowDocument( NewDocumentLink newLink ) {
    Document column = super.createEditRowDocument( newLink );

    int index = getDocument().collectionValue( "Columns" ).size();
    column.setValue( "Id", index + newLink.getIndex() );
    column.setValue( "ReportId", getDocument().getValue( "Id" ) );
    column.setUnchanged();
    column.setUntouched();

    return column;

  }


  @Override
  public void performAction( Gui5Application application, String action, Gui5Ref ref, String fieldName, Map<String, Value> params, Reply reply ) {

    // Every plain Save is turned into SaveNoReopen, so the designer stays open after saving.
    if ( action.equals( "Save" ) ) {
      action = "SaveNoReopen";
    }

    // Insert keys, before column views are initiated with wrong keys
    if ( action.startsWith( "Save" ) ) {
      fixLinks();
    }
    else if ( J.equal( "remove", action ) ) {
      updateCommitBuffer();
    }

    super.performAction( application, action, ref, fieldName, params, reply );

    // After any save, each column with a validity has it replied under a ref built from its link
    // string.
    if ( action.startsWith( "Save" ) ) {
      for ( Value link : getColumns( getDocument() ) ) {
        Document document = getColumnView( link ).getDocument();
        DocumentValidity validity = document.getValidity();
        if ( validity != null ) {
          Gui5Ref problemRef = new Gui5Ref( link.stringValue() );
          Gui5Servlet.replyWithValidity( application, problemRef, validity, reply );
        }
      }
    }

  }


  /**
   * Index 0 is the definition itself, so only the column rows get row views. Each row is marked
   * untouched, given a ref from its document, parented to this view and put into the commit
   * buffer. The first failure aborts the remaining rows as a RuntimeException.
   */
  public void registerRowViews( List<Document> rows ) {
    CommitBuffer commitBuffer = ( (Gui5Application)application ).getCommitBuffer();
    int i;
    for ( i = 1; i < rows.size(); i++ ) {
      Document rowDocument = rows.get( i );
      rowDocument.setUntouched();
      try {
        View rowView = application.createDocumentView( rowDocument );
        rowView.setRef( new Gui5Ref( rowDocument ) );
        rowView.setParentView( this );
        commitBuffer.put( rowView );
      }
      catch ( Exception ex ) {
        throw new RuntimeException( ex );
      }
    }
  }


  private void fixLinks() {

    Document document = getDocument();  // Report
    CommitBuffer commitBuffer = ( (Gui5Application)application ).getCommitBuffer();

    updateKeys( commitBuffer, document );

  }


  /**
   * Every Columns link must have a commit buffer entry. Saved columns are renumbered from 0 in
   * list order, and new rows continue the numbering. For example, 3 saved columns and 2 new rows
   * give Ids 0 to 2, and then 3 and 4 with new-link indices 0 and 1.
   */
  private void updateKeys( CommitBuffer commitBuffer, Document document ) {
    DocumentLink reportLink = new DocumentLink( document );
    String reportId = document.stringValue( "Id" );

    ValueList newColumns = new ValueList();

    List<Gui5EnabledView> changes = new ArrayList<>();

    int columnIndex = 0;
    for ( Value columnLinkValue : document.collectionValue( "Columns" ) ) {

      // Get old row ref and remove entry from commit buffer
      Gui5Ref oldRowRef = new Gui5Ref( columnLinkValue.documentLinkValue() );
      CommitBufferEntry entry = commitBuffer.get( oldRowRef );
      Gui5EnabledView view = entry.getView();
      Document columnDocument = view.getDocument();
      columnDocument.set( "Id", columnIndex++ );
      columnDocument.set( "Report", new Value( reportLink ) );
      columnDocument.set( "ReportId", new Value( reportId ) );

      // Update ref and put entry back into commit buffer
      DocumentLink newColumnLink = new DocumentLink( columnDocument );
      newColumns.add( newColumnLink );
      Gui5Ref newRowRef = new Gui5Ref( newColumnLink );
      view.setRef( newRowRef );
      // All old refs are removed before any view is put back, in case a column's new ref equals a
      // later column's old ref, which removing it afterwards would evict.
      commitBuffer.remove( oldRowRef );
      changes.add( view );
    }

    for ( Gui5EnabledView view : changes ) {
      commitBuffer.put( view );
    }

    // Columns is replaced by links built from the renumbered documents, in the same order.
    document.set( "Columns", newColumns );

    // Now handle all new rows

    int index = 0;
    for ( Gui5EnabledView view : commitBuffer.getNewRows( getRef(), "Columns" ) ) {
      Gui5Ref oldRowRef = view.getRef();
      Document columnDocument = view.getDocument();
      ChangeState state = columnDocument.getChangeState();
      columnDocument.set( "Id", columnIndex++ );
      columnDocument.set( "Report", new Value( reportLink ) );
      columnDocument.set( "ReportId", new Value( reportId ) );
      // The change state is restored after the keys are set, so new rows keep their original
      // state, such as New.
      columnDocument.setChangeState( state );
      NewDocumentLink newLink = new NewDocumentLink( "Columns", index++, getRef(), columnDocument );
      Gui5Ref newRowRef = new Gui5Ref( newLink );
      // The commit buffer entry is moved from the old ref to the new-link ref without recreating
      // the view.
      commitBuffer.changeKey( oldRowRef, newRowRef );
    }

  }


  /**
   * Takes only the selected links out of the commit buffer, skipping null links.
   */
  private void updateCommitBuffer() {

    CommitBuffer commitBuffer = ( (Gui5Application)application ).getCommitBuffer();
    ValueList list = getDocument().collectionValue( "Columns" ).getSelected();
    for ( Value value : list ) {
      DocumentLink link = value.documentLinkValue();
      if ( link != null ) {
        commitBuffer.remove( new Gui5Ref( link ) );
      }
    }

  }


  /**
   * Loads the old-style Report named by the view's Id, writes it to a temp directory as the
   * sanitized name plus ".report", and offers that file for download.
   */
  public void saveReportToFile( ActionEvent actionEvent, View source ) throws IOException, DataNotFoundException {

    Application application = source.getApplication();
    File dir = FileUtils.createTempDir( "report-temp-", "-download" );
    Document viewDocument = source.getDocument();
    Value reportName = viewDocument.get( "Id" );
    DocumentLink reportLink = new DocumentLink( "Reports", "Report", reportName );
    Document reportDocument = application.load( reportLink );
    File file = new File( dir, FileUtils.sanitize( reportName.stringValue() ) + ".report" );
    ReportUtils.saveToFile( application, reportDocument, file );
    BSM.download( application, file );

  }


  /**
   * Only the first uploaded file is read. Each report document in it is shown, a file with none
   * gives a not-found message, and any failure is shown to the user.
   */
  public void loadReportFromFile( ActionEvent actionEvent, View source ) throws IOException {

    Application application = source.getApplication();
    BSM.upload( application, ".report", new UploadListener() {
      @Override
      public void uploadFinished( Application application, Collection<File> files ) {

        if ( files != null && files.size() > 0 ) {
          try {
            BddReadAction readAction = ReportUtils.loadFromFile( application, files.iterator().next() );
            List<Document> documents = readAction.getDocuments();
            if ( documents.size() == 0 ) {
              application.showMessage( Phrase.notFound( Loc.name( "Report" ) ) );
            }
            else {
              for ( int i = 0; i < documents.size(); i++ ) {
                Document reportDocument = documents.get( i );
                ReportUtils.showReportForDocument( application, reportDocument, null, null );
              }
            }
          }
          catch ( Exception ex ) {
            application.show( ex );
          }
        }

      }
    } );

  }


  /**
   * Creates the export datastore for the saved definition named by Id and reports the datastore's
   * name; failures are shown.
   */
  public void createExportDatastore( ActionEvent actionEvent, View source ) {

    String report = source.getDocument().stringValue( "Id" );
    ReportDefinition definition = ReportMaker.getDefinition( application, report );
    try {
      String datastore = ReportExport.createExportDatastore( definition, application );
      source.showMessage( Phrase.wasCreated( Loc.name( "Datastore" ).append( datastore ) ) );
    }
    catch ( Exception ex ) {
      application.show( ex );
    }

  }


  /**
   * An empty Title stops with a message. Otherwise the template derived from the Title is looked
   * up in the export datastore, a missing one is reported, and an existing one is removed only
   * after a YES answer.
   */
  public void deleteExportDatastore( ActionEvent actionEvent, View source ) {

    Document document = source.getDocument();
    String type = document.stringValue( "Title" );
    if ( type == null || type.isEmpty() ) {
      application.showMessage( Phrase.mustNotBeEmpty( Loc.name( "Title" ) ) );
    }
    else {
      type = ReportExport.getTemplateName( type );
      ReportDefinition definition = ReportMaker.getDefinition( application, document.stringValue( "Id" ) );
      DocumentTemplate template = application.getTemplate( definition.getExportDatastore(), type );
      if ( template != null ) {
        BSM.answer( application, Phrase.reallyDelete( Loc.name( "Datastore" ).append( type ) ), answer -> {
          if ( answer == BSM.Answer.YES ) {
            try {
              ReportExport.removeTemplate( template, application );
              application.bubble( Phrase.wasDeleted( Loc.name( "Datastore" ).append( template.getType() ) ) );
            }
            catch ( Exception ex ) {
              // Inside the answer callback, a removal failure can only leave as an unchecked
              // BsmRuntimeException.
              throw new BsmRuntimeException( ex );
            }
          }
        },
            BSM.Answer.YES, BSM.Answer.NO );
      }
      else {
        application.showMessage( Phrase.notAvailable( Loc.name( "Datastore" ).append( type ) ) );
      }
    }

  }


  /**
   * Failures showing the flyer are logged only, with no message to the user.
   */
  public void flyer( ActionEvent actionEvent, View source, String field ) {

    try {
      FieldFlyerUtils.showFlyer( source, field, false );
    }
    catch ( Exception e ) {
      source.getApplication().log( e );
    }

  }


}
