/*
 * An abstract view that shows row documents from the subclass in one grid collection field of its
 * own document. Above the grid sit an optional custom row and a button row. install lays out the
 * three tables, sets the grid properties and builds the list and column configuration. It then
 * fills the shared rows field through setGridRows. Action events, from the classic listener or
 * from GUI5 performAction, first copy the client's selection onto the row list, then go to the
 * subclass's handleAction, and then to the built-in Reload and Save handling. Most behaviour comes
 * from public hook methods with defaults that subclasses override.
 */
package com.cyteto.v20.gui;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.bsm.api.document.SubType;
import com.cyteto.bsm.api.gui.FieldDescription;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.extjs.ListLoader;
import com.cyteto.v20.ajax.extjs.ListMaster;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.CollectionField;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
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
import com.cyteto.v20.gui.gui5.json.JSONValue;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.protocol.Toolbar;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.SortOrder;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractTrackingView extends View implements ExtendedActionListener {

  /**
   * Name of the collection value in the view document that holds the rows. The same name keys the
   * grid's field properties, the GUI5 grid updates and the row links built in showValidity.
   */
  private String gridName = "Grid";
  /**
   * Null until install runs setGridRows, and replaced by a new object on every refill. reloadGrid
   * skips its work while this is null, but the action, unsaved-data and validity methods use it
   * directly, so install must run first.
   */
  private Rows rows;


  public AbstractTrackingView( Application application, Gui5Ref ref ) {
    super( application, ref );
    // Registers the view as its own action listener, so button events reach actionPerformed below.
    setActionListener( this );
    // Creates the grid entry in the document at construction, before install sets its properties
    // and setGridRows stores the row list in it.
    getDocument().addValue( gridName, new Value( (byte) 7 ) );
  }


  public void rebuild() {
    // Removes the current components before install adds them all again, then redisplays.
    clear();
    install();
    redisplay(true, true);
  }


  protected void install() {

    //-- Komponenten, Felder etc. hinzufügen
    setCaption( getCaption() );
    setComponentSpacing( 2 );

    // Evtl. Custom-Zeile
    Geometry tableGeometry = new Geometry();
    // The tables stack vertically: each newLine call moves the geometry below the previous table,
    // giving the order Custom, Buttons, Table.
    addTable( "Custom", tableGeometry );
    addCustomFields( "Custom" );
    tableGeometry = tableGeometry.newLine();

    // Buttons
    addTable("Buttons", tableGeometry);
    Geometry g = new Geometry();
    // Each configured button takes the next position in the Buttons table.
    for ( ButtonConfig button : J.iterable( getActionButtons() ) ) {
      addButton(g, button.getCaption(), button.getImage(), button.getTooltip(), button.getAction(), "Buttons");
      g=g.next();
    }
    tableGeometry = tableGeometry.newLine();

    // Tabelle
    addTable( "Table", tableGeometry );

    Document document = getDocument();
    DocumentTemplate rowTemplate = getRowTemplate();

    if ( rowTemplate.getIcon() != null ) {
      setIcon( rowTemplate.getIcon() );
    }

    Integer height = getHeaderHeight();
    // Falls back to a header height of 50 when the subclass supplies none.
    if ( height == null ) height = 50;
    document.setProperty( "_Height", height.intValue() );
    document.setProperty( gridName, FieldProperty.FullWidth, true );
    document.setProperty( gridName, "ImportantList", true);
    // Limits the grid's documents to the type of the row template.
    document.setProperty( gridName, FieldProperty.AllowedDocumentType, rowTemplate.getType() );

    if ( getGridCaption() != null ) document.setProperty( gridName, FieldProperty.Caption, getGridCaption() );
    CollectionField field = new CollectionField( document, gridName );
    field.hideAllTools();

    FieldComponent gridField = addField( new Geometry(), gridName, "Table" );
    ListConfig listConfig = createListConfig();
    gridField.setListConfig( listConfig );
    ColumnConfig columnConfig = getColumnConfig();
    // The template-based columns are used only when the subclass returns no column config, which
    // is the default.
    if ( columnConfig == null ) {
      columnConfig = createTemplateBasedColumnConfig( application );
    }
    gridField.setColumnConfig( columnConfig );
    // Fills the rows and, through the true flag, also passes the grid value to the
    // setSelection(ValueList) hook.
    setGridRows( true );

  }

  /**
   * Returns the name of the grid field.
   */
  public String getGridName() {
    return gridName;
  }


  /**
   * Builds a new Rows object from createRows on every call, so previous Rows objects are dropped.
   * Callers that need the old contents must read the old list before calling.
   */
  private void setGridRows( boolean setSelection ) {

    rows = new Rows( getRef(), gridName, application.gui5() );
    for ( Document rowDocument : J.iterable( createRows() ) ) {
      rows.addRow( rowDocument );
    }

    // Stores the fresh row list in the view document under the grid name.
    getDocument().setValue( gridName, rows.getList() );
    if ( setSelection ) setSelection( getDocument().collectionValue( gridName ) );
  }


  protected Rows getGridRows() {
    return rows;
  }


  /**
   * Call after grid data changed to update it in the GUI.
   */
  public void reloadGrid() {
    reloadGrid( false );
  }


  /**
   * Call after grid data changed to update it in the GUI.
   */
  public void reloadGrid( boolean validate ) {

    if ( rows != null ) {

      // The old list is read before setGridRows replaces rows, so GUI5 can compare the old and new
      // lists.
      ValueList before = rows.getList();
      setGridRows(false);
      // Validity problems are shown only when validateRows returns true, and by default it returns
      // false.
      if ( validate ) {
        if (validateRows( rows.getDocuments() ) ) {
          showValidity();
        }
      }

      if ( application.gui5() ) {
        Gui5Application gui5Application = (Gui5Application)application;
        GUI5.updateGrid( gui5Application, this, gridName, before, rows.getList(), reloadGridDropDowns() );
      }
    }
  }

  /**<p>
   * First, it tries the parameter "ref", which points to an individual document via {@link NewDocumentLink}.
   * If this is not present, it tries the parameter "selected", which can be one or more {@link NewDocumentLink}.
   *</p>
   * @param params action parameters.
   * @return the rows referenced by the parameters
   */
  protected List<Document> getActionRows(Map<String, Value> params ) {
    // A set drops duplicate link strings, so a row is returned once even if it is named twice. The
    // result follows the set's iteration order, not the order of the parameters. When both
    // parameters are present, only "ref" is used.
    Set<String> refs = new HashSet<>();
    Value ref = params.get("ref");
    if (ref != null) {
      refs.add(ref.stringValue());
    } else {
      Value selected = params.get("selected");
      if ( selected != null ) {
        // A selected value of type 0 is taken as a single link string, and any other type as a
        // collection of link strings.
        if (selected.getType() == 0) {
          refs.add( selected.stringValue() );
        }
        else {
          for ( Value e : selected.collectionValue() ) {
            refs.add( e.stringValue() );
          }
        }
      }
    }
    List<Document> result = new ArrayList<Document>();
    for ( String r : refs ) {
      try {
        // Strings that fail to parse, that parse to null, or whose index finds no row are skipped
        // silently.
        NewDocumentLink link = NewDocumentLink.parse( r );
        if (link != null) {
          Document row = rows.getDocument(link.getIndex());
          if (row != null) {
            result.add(row);
          }
        }
      } catch ( Exception e ) {
        // Cannot parse string as a link
        continue;
      }
    }
    return result;
  }

  /**
   * Builds one column for each row-template field that passes isColumnAvailable, which by default
   * means a visible field. Each column's flags come from the overridable hooks and the field's
   * properties.
   */
  private ColumnConfig createTemplateBasedColumnConfig( Application application ) {

    //-- Template laden
    SimpleColumnConfig columnConfig = new SimpleColumnConfig( application );
    ValueFormatContainer valueFormatContainer = application.getComponentOfType(ValueFormatContainer.class);
    boolean showSums = showSums();
    DocumentTemplate rowTemplate = getRowTemplate();
    for (DocumentField rowField : rowTemplate) {
      if ( !isColumnAvailable( rowField ) ) continue;
      String name = rowField.getName();
      ListLoader listLoader = null;
      // A list loader is created only for non-GUI5 applications, so in GUI5 listLoader stays null
      // and forceLoadOnExpand below is never set.
      if ( !application.gui5() ) listLoader = ListMaster.createLoader( application, rowField );
      ValueBasedFormats valueBasedFormats = valueFormatContainer.getVisualFormat(application, rowTemplate, name );
      // Sums appear for numeric fields when showSums is true, but a ShowSum property overrides
      // this either way. For example, with showSums false and ShowSum true, the column shows a
      // sum.
      boolean showSum =  showSums && Value.isNumber(rowField.getType());
      Value property = rowField.getProperty( "ShowSum" );
      if ( property != null ) showSum = property.booleanValue();

      EditorType editorType = EditorType.forField(rowField, application.gui5());
      Value caption = rowField.getProperty("Caption", new Value(rowField.getName()));
      Value category = rowField.getProperty("Category", new Value("Document"));
      LocalizedString local = Loc.local(category.toString(), caption.toString());
      ListColumn listColumn = new ListColumn(name, local, SortOrder.UNSORTED, rowField,
          valueBasedFormats, ColumnType.VALUE, null, showSum, editorType, listLoader );
      listColumn.setSortable( isSortable( name ) );
      listColumn.setParent( getParentColumn( name ) );
      listColumn.setFixed( isFixed( name ) );
      listColumn.setMovable( isMovable( name ) );
      listColumn.setHideable( isHideable( name ) );
      listColumn.setVisible( !isHidden( name ) );
      Value enabled = rowField.getProperty(FieldProperty.Enabled);
      if (enabled != null) {
        listColumn.setEnabled(enabled.booleanValue());
      }
      Value width = rowField.getProperty("Width");
      if (width != null) {
        listColumn.setWidth(width.intValue());
      }
      // Number and Time editors are right-aligned.
      if (editorType == EditorType.Number || editorType == EditorType.Time) {
        listColumn.setAlign(Align.Right);
      }
      if ( listLoader != null ) listColumn.setForceLoadOnExpand( true );
      Value isMultiSummaryField = rowField.getProperty("IsMultiSummaryField");
      // The mere presence of IsMultiSummaryField, whatever its value, hides the column and stops
      // the user from showing it.
      if (isMultiSummaryField != null) {
        listColumn.setVisible(false);
        listColumn.setHideable(false);
      }
      Value multiSummaryField = rowField.getProperty("MultiSummaryField");
      // A MultiSummaryField property names the field to use and marks the column as computed on
      // the server.
      if (multiSummaryField != null) {
        listColumn.setMultiSummaryField(multiSummaryField.stringValue());
        listColumn.setServerSide(true);
      }


      FieldDescription columnDescription = new FieldDescription();
      columnDescription.setName(name);
      columnDescription.setValueType(rowField.getValueType());
      columnDescription.setHoursPerDay(application.getUserHoursPerDay());
      Value subType = rowField.getProperty(FieldProperty.SubType);
      if (J.notNull(subType)) {
        SubType type = SubType.valueOf(subType.stringValue());
        columnDescription.setSubType(type);
        // The hours, days, months and time flags are read only for the DURATION subtype. For other
        // subtypes they are ignored.
        if (type == SubType.DURATION) {
          property = rowField.getProperty("ShowHours");
          if (property != null) {
            columnDescription.setShowHours(property.booleanValue());
          }
          property = rowField.getProperty("ShowDays");
          if (property != null) {
            columnDescription.setShowDays(property.booleanValue());
          }
          property = rowField.getProperty("ShowMonths");
          if (property != null) {
            columnDescription.setShowMonths(property.booleanValue());
          }
          property = rowField.getProperty("IsTime");
          if (property != null) {
            columnDescription.setIsTime(property.booleanValue());
          }
        }
      }
      Value precision = rowField.getProperty(FieldProperty.Precision);
      if (J.notNull(precision)) {
        columnDescription.setPrecision(precision.intValue());
      }
      Value unit = rowField.getProperty(FieldProperty.Unit);
      if (J.notNull(unit)) {
        columnDescription.setUnit(unit.stringValue());
      }
      Value stateId = rowField.getProperty("StateId");
      if (J.notNull(stateId)) {
        columnDescription.setStateId(stateId.stringValue());
      }
      listColumn.setFieldDescription( columnDescription );
      columnConfig.add( listColumn );
    }

    return columnConfig;
  }


  /**
   * Call to retrieve ListConfig describing the list grid.
   */
  private ListConfig createListConfig() {
    // Quick search is off unless configureListConfig turns it back on, because that hook runs last
    // and can override every default set here.
    ListConfig listConfig = new ListConfig();

    listConfig.setShowQuicksearch( false );

    List<RowAction> rowActions = getRowActions();
    if (rowActions != null) listConfig.setRowActions( rowActions );
    configureListConfig(listConfig);
    return listConfig;
  }


  /**
   * Overwrite for custom list config optimization.
   */
  protected void configureListConfig(ListConfig listConfig) {
    // Do nothing by default
  }


  @Override
  public Gui5EnabledView createEditRowView(NewDocumentLink newLink, boolean newRow) {
    // Forwards with newRow forced to false, whatever the caller passed.
    return super.createEditRowView( newLink, false );
  }


  /**
   * First tries its own createEditRow() method,
   * then super.createEditRowView().
   */
  @Override
  protected Gui5EnabledView createEditRowView( String fieldName, Document editRowDocument ) {
    Gui5EnabledView view = createEditRow( fieldName, editRowDocument );
    if ( view != null ) return view;
    return super.createEditRowView(fieldName, editRowDocument);
  }


  @Override
  public void actionPerformed( ActionEvent actionEvent ) throws Exception {
    // Takes the application from the view that fired the event, not from this view's field.
    View view = (View) actionEvent.getSource();
    String action = actionEvent.getActionCommand();

    Application application = view.getApplication();

    // Clears the row list's selection, then marks the items selected in the document's grid value,
    // so handlers see the current client selection.
    rows.getList().selectAll( false );
    rows.getList().select( getDocument().collectionValue( gridName ), false );

    // Subclass handling comes first, and a true result stops the built-in Reload and Save
    // handling.
    if ( handleAction( view, application, action, rows, null ) ) return;

    handleAction( application, action );

  }


  @Override
  public void performAction(Gui5Application application, String action, Gui5Ref ref, String fieldName, Map<String, Value> params, Reply reply) {

    // Same selection copy as in actionPerformed. If neither the subclass nor the built-in handler
    // takes the action, it goes to the superclass.
    rows.getList().selectAll( false );
    rows.getList().select( getDocument().collectionValue( gridName ), false );

    if ( handleAction( this, application, action, rows, params ) ) return;
    if ( handleAction( application, action ) ) return;

    super.performAction( application, action, ref, fieldName, params, reply );
  }


  /**
   * Handles only the exact names "Reload" and "Save" and returns false for any other action.
   * Reload calls the reloadView hook, refills the rows without selection, clears this view's
   * problems and sends the old and new lists to GUI5.
   */
  private boolean handleAction( Application application, String action ) {
    if ( action.equals( "Reload" ) ) {
      ValueList before = rows.getList();
      reloadView();
      setGridRows(false);
      if ( application.gui5() ) {
        Gui5Application gui5Application = (Gui5Application)application;
        clearProblems( gui5Application.getCurrentTransaction(), getRef() );
        GUI5.updateGrid( gui5Application, this, gridName, before, rows.getList(), reloadGridDropDowns() );
      }
      return true;
    }
    if ( action.equals( "Save" ) ) {
      Gui5Application gui5Application = null;
      if( application.gui5() ) {
        gui5Application = ( Gui5Application ) application;
        // Old problems are cleared before saving so that only the validity from this attempt is
        // reported.
        clearProblems( gui5Application.getCurrentTransaction(), getRef() );
      }
      // A successful save reloads and revalidates the grid. A failed one reports each row's
      // validity. The default save returns false, so Save only shows validity unless it is
      // overridden.
      if ( save( this, application, rows.getDocuments() ) ) {
        reloadGrid(true);
      } else {
        showValidity();
      }
      return true;
    }
    return false;
  }


  @Override
  public void createActions(Gui5Application application, Gui5Ref ref, Reply reply) {
    Toolbar toolbar = createToolbar();
    // A non-null toolbar replaces the superclass actions instead of adding to them.
    if (toolbar != null) {
      reply.getValues().addValue( ref, toolbar );
    }
    else {
      super.createActions(application, ref, reply );
    }
  }


  @Override
  public boolean hasUnsavedData(boolean isTopLevel) {

    // Checks the view-level flag first, then each row's needSave when getWarnUnsavedRows is true
    // (the default), and only then the superclass.
    if (hasUnsavedData()) return true;
    if (getWarnUnsavedRows()) {
      for ( Document row : J.iterable( rows ) ) {
        if (row.needSave()) return true;
      }
    }
    return super.hasUnsavedData(isTopLevel);
  }


  @Override
  public void setSelection(JSONValue value) {
    ValueList list = getDocument().collectionValue( gridName );
    // The old selection is read before the superclass applies the new one, so afterSelectionChange
    // can compare the two.
    ValueList oldSelection = list.getSelected();
    super.setSelection( value );
    // A true result from the hook sends the new grid selection back to the GUI5 client.
    if ( afterSelectionChange( oldSelection, list, rows ) ) ((Gui5Application)application).updateSelection( this, gridName );
  }


  public abstract String getCaption();

  public abstract DocumentTemplate getRowTemplate();

  /**
   * Called on every refill: during install, reloadGrid, Reload and a successful Save.
   */
  public abstract Iterable<Document> createRows();

  /**
   * Return true when the action has been fully handled. params is null when the action comes
   * through actionPerformed.
   */
  public abstract boolean handleAction ( View view, Application application, String action, Rows rows, Map<String, Value> params ) ;

  /**
   * Passed to GUI5.updateGrid whenever the grid is sent after a reload.
   */
  public boolean reloadGridDropDowns() { return false; }


  public boolean showSums() { return false; }

  public void addCustomFields(String table) {
  }

  public List<RowAction> getRowActions() { return null; }

  public List<ButtonConfig> getActionButtons() { return null; }

  public Integer getHeaderHeight() { return null; }

  public String getGridCaption() { return null; }

  public ColumnConfig getColumnConfig() { return null; }

  /**
   * By default only visible template fields become columns.
   */
  public boolean isColumnAvailable( DocumentField field ) { return field.isVisible(); }

  /**
   * Columns are not sortable by default in this view.
   */
  public boolean isSortable(String column) { return false; }

  public boolean isFixed(String column) { return false; }

  public boolean isMovable(String column) { return true; }

  public boolean isHideable(String column) { return true; }

  public boolean isHidden(String column) { return false; }

  public String getParentColumn(String column) { return null; }

  public Gui5EnabledView createEditRow(String fieldName, Document editRowDocument) {
    return null; // Super wird aufgerufen
  }

  public boolean save( AbstractTrackingView view, Application application, List<Document> rows ) {
    return false;
  }

  public void reloadView() {
    // Nothing to do
  }

  /**
   * Return true to have each row's validity reported after reloadGrid(true).
   */
  public boolean validateRows( List<Document> rows ) {
    return false;
  }

  private void showValidity() {
    if ( application.gui5() ) {
      Gui5Application gui5Application = (Gui5Application)application;
      // The index i is both the position in rows and the index in the row link, so problems attach
      // to the same row that getActionRows resolves from such a link.
      for ( int i=0; i<rows.size(); i++ ) {
        Document row = rows.getDocument(i);
        DocumentValidity validity = row.getValidity();
        if ( validity != null ) {
          DocumentLink link = new NewDocumentLink( getGridName(), i, getRef(), row );
          List<Problem> problems = Gui5Servlet.createProblemsForValidity( gui5Application, new Gui5Ref( link ), validity );
          for ( Problem problem : problems ) {
            gui5Application.getCurrentTransaction().addProblem( problem );
          }
        }
      }

    }
  }

  public Toolbar createToolbar() { return null; }


  public boolean hasUnsavedData() {
    return false;
  }

  public boolean getWarnUnsavedRows() {
    return true;
  }


  /**
   * Hook that receives the grid's collection value after the initial fill in install. It does
   * nothing by default.
   */
  public void setSelection(ValueList list) {
  }

  /**
   * Return true to push the changed grid selection to the GUI5 client.
   */
  public boolean afterSelectionChange(ValueList oldSelection, ValueList list, Rows rows) {
    return false;
  }

}
