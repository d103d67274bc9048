/*
 * Builds an editable form from a FilterDefinition, with one row per filter component, and turns
 * the values entered into it into a FilterExecution. setup() clears the view's document and layout
 * and rebuilds them: an optional template selector, the action buttons, and for each component a
 * label table plus value fields whose names createExecution() later reads back. Without a
 * definition the view starts in selector mode, and confirmTemplate() builds a definition from the
 * chosen type and calls setup() again. When the FilterContext holds a view and a field, the
 * include actions add overview entries to that field's collection in the context view's document.
 */
package com.cyteto.v20.datastore.filter.gui;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.filter.FilterComponent;
import com.cyteto.v20.datastore.filter.FilterComponentType;
import com.cyteto.v20.datastore.filter.FilterDefinition;
import com.cyteto.v20.datastore.filter.FilterExecution;
import com.cyteto.v20.datastore.filter.impl.StandardFilterDefinition;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.document.util.CollectionReturnCode;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.gui5.ColumnSizeMode;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.TableComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.search.SearchResult;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.util.Collection;

/**
 * View for establishing filters.
 */
public class FilterView extends View {


  /**
   * The document definition for which a filter will be established.
   */
  private FilterDefinition filter;
  
  /**
   * Context to allow being embedded into a table form.
   */
  private FilterContext context;

  /**
   * Set only by the constructor when no definition is given. It stays true after a template is
   * confirmed, so the selector stays first in the rebuilt form.
   */
  private boolean showTypeSelector = false;
  /**
   * Keeps the selected type across setup() calls, because setup() clears the document and then
   * restores DocumentType from this value.
   */
  private Value documentType;


  /**
   * No definition and no context, so the view opens in selector mode, and in GUI5 it shows only
   * the selector plus the Filter now and Clear filter buttons.
   */
  public FilterView( Application application ) {
  
    this( application, null, false, null, null );

  }




  /**
   * Builds a StandardFilterDefinition from the template and shows it without a context, so no
   * include buttons appear.
   */
  public FilterView( Application application, DocumentTemplate template ) {
  
    this( application, new StandardFilterDefinition( application, template ), false );

  }




  /**
   * The context view and field add the IncludeAll and IncludeSelected buttons, along with a
   * caption naming the field and the view.
   */
  public FilterView(
        Application application,
        DocumentTemplate template,
        Gui5EnabledView contextView,
        DocumentField contextField ) {
  
    this( application, new StandardFilterDefinition( application, template ), false, contextView, contextField );

  }




  public FilterView( Application application, FilterDefinition filter, boolean slimView ) {
  
    this( application, filter, slimView, null, null );
    
  }
  
  
  
  public FilterView(
        Application application,
        FilterDefinition filter,
        boolean slimView,
        Gui5EnabledView contextView,
        DocumentField contextField ) {
          
    super( application );
    
    this.filter = filter;

    // A null definition switches to selector mode, and documentType starts as an empty value of
    // type code 0.
    if ( filter == null ) {

      showTypeSelector = true;
      documentType = new Value( (byte)0 );

    }

    // The context is created before setup() because setup() reads it for the caption and the
    // include buttons. With a null view and field it is empty rather than null.
    this.context = new FilterContext( contextView, contextField );
    
    setup( slimView );
    
    // The public handlers below all take (ActionEvent, View) and carry the names used in the
    // buttons' actionEvent strings.
    setActionListener( new ActionListenerHelper( this ) );

  }
  
  
  
  
  /**
   * Runs the query built from the current form values and shows the resulting collection in a list
   * titled with the localized Options name. The cast means the application must be a
   * Gui5Application.
   */
  public void filter( ActionEvent event, View view ) {
    
    FilterExecution execution = createExecution();
    
    CollectionDocument result = application.perform( execution.getQuery() );

    Gui5Application gui5Application = (Gui5Application)application;
    String title = Loc.name( "Options" ).toString( application );
    gui5Application.showList( gui5Application.getCurrentTransaction(), result.getCollection(), null, true, title, null, null );

  }
  
  
  
  
  /**
   * Resets every form value to an empty value of its own type. When the selector is shown, index 0
   * holds DocumentType because setup() adds it first, so that value is skipped and the chosen
   * template survives.
   */
  public void clearFilter( ActionEvent event, View view ) {
    Document document = view.getDocument();

    int index = showTypeSelector ? 1 : 0;

    for ( int i = index; i < document.size(); i++ ) {
      document.setValue( i, new Value( document.getType(i) ) );

    }

  }
  
  
  
  
  /**
   * Adds every entry of the overview's current search result to the context field, closes this
   * view and reopens the list with the ZeroFour column size mode.
   */
  public void includeAll( ActionEvent event, View v ) {
    
    Gui5Application gui5Application = (Gui5Application)application;
    SearchResult result = gui5Application.getOverviewView().getSearchResult();
    ValueList entries = result.getEntries();
    include( entries );
    close();
    gui5Application.showList( gui5Application.getCurrentTransaction(), null, null, true, null, null, null );
    GUI5.setColumnSizeMode( gui5Application, ColumnSizeMode.ZeroFour );

  }



  /**
   * Works like includeAll, but takes only the entries selected in the overview's Entries field.
   */
  public void includeSelected( ActionEvent event, View view ) {
    
    Gui5Application gui5Application = (Gui5Application)application;
    ValueList entries = gui5Application.getOverviewView().getSelected( "Entries" );
    include( entries );
    close();
    gui5Application.showList( gui5Application.getCurrentTransaction(), null, null, true, null, null, null );
    GUI5.setColumnSizeMode( gui5Application, ColumnSizeMode.ZeroFour );

  }




  /**
   * Needs a context with both a view and a field. It copies the field's current collection and
   * checks each candidate with checkAdd against the list as it grows, so a value accepted earlier
   * counts in later checks. Only OK results are kept, rejected values are dropped without notice,
   * and the whole list is written back in one setValue.
   */
  private void include( ValueList values ) {

    Document contextDocument = context.getView().getDocument();
    String name = context.getField().getName();
    int index = contextDocument.getIndex( name );
    ValueList list = new ValueList( contextDocument.collectionValue( name ) );
    FieldProperties fieldProperties = context.getField().getProperties();

    for ( Value value : values ) {

      CollectionReturnCode returnCode = DocumentUtils.checkAdd( list, contextDocument, index, value, false, fieldProperties );
      if ( returnCode == CollectionReturnCode.OK ) {
        list.add( value );
      }

    }

    contextDocument.setValue( name, new Value( list ) );

  }

  
  
  
  /**
   * Can run repeatedly, because it first clears both the document values and the view's components
   * before rebuilding everything.
   */
  private void setup( boolean slimView ) {

    Document document = getDocument();
    document.clear();
    clear();

    VisualConfig visualConfig = application.getComponentOfType( VisualConfig.class );
    setBackgroundColor( visualConfig.getThemeDefault() );
    setComponentSpacing( slimView ? 1 : 2 );

    Geometry geometry = new Geometry( 1, 1, 0, 0 );
    ViewComponent c;

    if ( application.gui5() ) {

      if ( context != null && ! context.isEmpty() ) {
        setCaption( "Filter " + context.getField().getCaption().toString( application ) + " in " + context.getView() );
        setIcon( "filter" );
      }

      if ( showTypeSelector ) {

        // Selector
        addTable( "Selector", geometry );
        geometry = geometry.newLine();

      }

      // Actions
      addTable( "Actions", geometry );
      geometry = geometry.newLine();

      // Selector and action components use their own geometries inside the Selector and Actions
      // tables, while geometry tracks the rows of the outer view.
      Geometry selectorGeometry = new Geometry();
      if ( showTypeSelector ) {

        addLabel( selectorGeometry, Loc.name( "DocumentType" ), "Selector" );
        selectorGeometry = selectorGeometry.next();
        addField( selectorGeometry, "DocumentType", "Selector" );
        selectorGeometry = selectorGeometry.newLine();

        // DocumentType takes its choices from the collection that loadTemplates() registers, and
        // confirming a choice fires the ConfirmTemplate action.
        document.addValue( "DocumentType", (byte)0 );
        document.setProperty( "DocumentType", "Collection", "FilterView_DatastoreTemplates" );
        document.setProperty( "DocumentType", "CaptionsCategory", "Document" );
        document.setProperty( "DocumentType", "OnConfirm", "actionEvent:ConfirmTemplate" );
        document.setProperty( "DocumentType", "MustBeInCollection", true );
        document.setValue( "DocumentType", documentType );

        // Rebuilds the template collection on every setup() in selector mode.
        loadTemplates();

      }

      Geometry actionGeometry = new Geometry();

      // Include buttons appear only with a context, since include() reads the context view and
      // field.
      if ( ! context.isEmpty() ) {

        addButton(
          actionGeometry,
          Phrase.transfer( Loc.name( "ALL" ).toString( application ) ),
          null,
          null,
          "actionEvent:IncludeAll",
          "Actions" );

        actionGeometry = actionGeometry.next();

        addButton(
          actionGeometry,
          Loc.system( "Include selection" ),
          null,
          null,
          "actionEvent:IncludeSelected",
          "Actions" );

        actionGeometry = actionGeometry.newLine();

      }

      addButton(
        actionGeometry,
        Loc.system( "Filter now" ),
        "perform_i1_16.gif",
        null,
        "actionEvent:Filter",
        "Actions" );

      actionGeometry = actionGeometry.next();

      addButton(
        actionGeometry,
        Loc.system( "Clear filter" ),
        "table_clean_i1_16.gif",
        null,
        "actionEvent:ClearFilter",
        "Actions" );

      actionGeometry = actionGeometry.next();

    }

    // Outside GUI5 only these component rows are built, with no selector and no buttons.
    if ( filter != null ) {
    
      // Holds the link field of the current group of linked components, and is empty outside a
      // group.
      String linkedFieldName = "";

      for ( FilterComponent component : filter.getComponents() ) {
      
        DocumentField field = component.getField();
        String tableName = field.getName() + "LabelTable";

        String htmlNewLine = "<hr>";
        // A linked component whose link field differs from the previous one opens a new group: a
        // separator, then a header table named after the link field. Moving back to an unlinked
        // component closes the group with another separator. For example, components A, B via X, C
        // via X and D unlinked give a separator and an X header before B, nothing before C, and a
        // separator before D.
        if ( component.isLinkedFilter() && ! component.getLinkField().getName().equals( linkedFieldName ) ) {
          c = addLabel( geometry, htmlNewLine);
          geometry = geometry.newLine();
          linkedFieldName = component.getLinkField().getName();
          c = addTable( linkedFieldName, geometry );
          ( (TableComponent)c).setComponentSpacing( slimView ? 1 : 4 );
          c.setBackgroundColor( visualConfig.getThemeDefault() );

          geometry = geometry.newLine();
          Geometry geometry1 = new Geometry( 1, 1, 0, 0 );
          c = addLabel( geometry1, linkedFieldName, linkedFieldName );
          c.setOpaque( false );
        }
        else if ( ! component.isLinkedFilter() && ! linkedFieldName.isEmpty() ) {
          linkedFieldName = "";
          addLabel( geometry, htmlNewLine);
          geometry = geometry.newLine();
        }
      

        c = addTable( tableName, geometry );
        ( (TableComponent)c).setComponentSpacing( slimView ? 1 : 4 );
        c.setBackgroundColor( visualConfig.getThemeDefault() );

        // Slim views put the value table on a new line, while others place it after the label
        // table.
        geometry = slimView ? geometry.newLine() : geometry.next();

        Geometry geometry1 = new Geometry( 1, 1, 0, 0 );

        c = addLabel( geometry1, field.getCaption(), tableName );
        c.setOpaque( false );

        tableName = field.getName() + "ValueTable";
        c = addTable( tableName, geometry );
        ( (TableComponent)c).setComponentSpacing( 4 );
        c.setBackgroundColor( visualConfig.getThemeDefault() );

        geometry1 = new Geometry( 1, 1, 0, 0 );

        // Each branch adds copies of the template field to the document, and their names must
        // match the names createExecution() reads.
        FilterComponentType type = component.getType();
        if ( type == FilterComponentType.RANGE ) {

          c = addLabel( geometry1, application.getCaption( "Application", "From" ), tableName );
          c.setOpaque( false );

          geometry1 = geometry1.next();
          SimpleDocumentField loValueField = new SimpleDocumentField( field );
          loValueField.setProperty( "Enabled", "1" );
          // createExecution() reads these suffixed names back as the range bounds.
          loValueField.setName( field.getName() + "_Lo" );
          document.add( loValueField, new Value( field.getType() ) );

          FieldComponent fc = addField( geometry1, loValueField.getName(), tableName );
          fc.setOpaque( false );
          fc.setCharacterCounter( false );

          geometry1 = geometry1.next();          
          c = addSpace( geometry1, tableName );
          c.setWidth( "15" );
          c.setOpaque( false );

          geometry1 = geometry1.next();
          c = addLabel( geometry1, application.getCaption( "Application", "To" ), tableName );
          c.setOpaque( false );

          geometry1 = geometry1.next();
          SimpleDocumentField hiValueField = new SimpleDocumentField( field );
          hiValueField.setProperty( "Enabled", "1" );
          hiValueField.setName( field.getName() + "_Hi" );
          document.add( hiValueField, new Value( field.getType() ) );

          fc = addField( geometry1, hiValueField.getName(), tableName );
          fc.setCharacterCounter( false );
          fc.setOpaque( false );

        }
        else if ( type == FilterComponentType.LIKE ) {

          c = addLabel( geometry1, application.getCaption( "Value.FieldComparator", "Contains" ), tableName );
          c.setOpaque( false );

          geometry1 = geometry1.next();
          SimpleDocumentField likeValueField = new SimpleDocumentField( field );
          likeValueField.setProperty( "Enabled", "1" );
          // The copy keeps the template field's name, which createExecution() uses to read the
          // like value.
          document.add( likeValueField, new Value( field.getType() ) );

          FieldComponent fc = addField( geometry1, likeValueField.getName(), tableName );
          fc.setCharacterCounter( false );
          fc.setTextColumns( slimView ? 30 : 45 );
          fc.setTextRows( 1 );
          fc.setOpaque( false );

        }
        else if ( type == FilterComponentType.SELECTION ) {

          SimpleDocumentField selectionValueField = new SimpleDocumentField( field );
          selectionValueField.setProperty( "Enabled", "1" );
          selectionValueField.setDefaultType( field.getType() );

          // boolean fields get a yes/no selection, others a select box collection
          if ( field.getType() == 3 ) {

            // Type code 3 gets the YesNo collection and a value of the same code, and
            // createExecution() matches it with setEqual.
            selectionValueField.setProperty( "Collection", "YesNo" );
            selectionValueField.setProperty( "CaptionsCategory", "Value.Boolean" );
            selectionValueField.setType( (byte)3 );
            document.add( selectionValueField, new Value( (byte)3 ) );

          }
          else {

            // Any other type becomes a select box of type code 7, with STRING as the default
            // element type when the field's code is 0, and ShowCut, ShowReport and ShowNew set to
            // false. createExecution() passes its value to setSelection.
            String name = selectionValueField.getName();
            selectionValueField.setType( (byte)7 );
            document.add( selectionValueField, new Value( (byte)7 ) );
            document.setProperty( name, FieldProperty.IsSelectBox, true );
            if ( field.getType() == 0 ) {
              document.setProperty( name, FieldProperty.DefaultType, "STRING" );
            }
            document.setProperty( name, "ShowCut", false );
            document.setProperty( name, "ShowReport", false );
            document.setProperty( name, "ShowNew", false );

          }

          FieldComponent fc = addField( geometry1, selectionValueField.getName(), tableName );
          fc.setCharacterCounter( false );
          fc.setOpaque( false );

        }

        // Each component ends its row, so the next one starts on a new line.
        geometry = geometry.newLine();

      }
    
    }
    
    redisplay();

  }
  
  
  
  
  /**
   * Reads the form values back by the names setup() gave them and passes them to a new execution
   * from the definition: range bounds, a like value, and for selections either an equality for
   * type code 3 or a selection otherwise. filter must not be null.
   */
  public FilterExecution createExecution() {

    Document document = getDocument();
    FilterExecution execution = filter.createExecution( application );

    for ( FilterComponent component : filter.getComponents() ) {

      DocumentField field = component.getField();
      FilterComponentType type = component.getType();

      if ( type == FilterComponentType.RANGE ) {

        Value lo = document.getValue( field.getName() + "_Lo" );
        Value hi = document.getValue( field.getName() + "_Hi" );
        execution.setRange( component, lo, hi );

      }
      else if ( type == FilterComponentType.LIKE ) {

        Value like = document.getValue( field.getName() );
        execution.setLike( component, like );

      }
      else if ( type == FilterComponentType.SELECTION ) {

        Value value = document.getValue( field.getName() );
        if (field.getType() == 3 ) {
          execution.setEqual( component, value );
        }
        else {
            execution.setSelection( component, value );
        }
        
      }

    }

    return execution;

  }




  /**
   * An empty DocumentType drops the definition, leaving only the selector and the buttons;
   * otherwise a StandardFilterDefinition is built for the chosen template. setup(false) then
   * rebuilds the form in the full layout, whatever slimView was before.
   */
  public void confirmTemplate( ActionEvent event, View view ) {

    Document document = view.getDocument();
    documentType = document.getValue( "DocumentType" );

    if ( documentType.isNull() ) {

      filter = null;

    }
    else {

      DocumentTemplate template = application.getTemplate( documentType.stringValue() );
      filter = new StandardFilterDefinition( application, template );

    }

    setup( false );
    view.redisplay( false, true );

  }




  /**
   * Collects the types of the Default datastore's global templates whose standard filter
   * definition has at least one component. They are stored under the collection name the
   * DocumentType field uses, so templates with nothing to filter never appear in the selector.
   */
  private void loadTemplates() {
    
    Document document = getDocument();
    Application application = document.getApplication();
    ValueList result = new ValueList();
    Value datastoreName = new Value( "Default" );
    Collection<DocumentTemplate> templates = Templates.getGlobalTemplates( datastoreName.stringValue() );
    
    for ( DocumentTemplate template : templates ) {
      
      FilterDefinition filter = new StandardFilterDefinition( application, template );
      
      if ( ! filter.getComponents().isEmpty() ) {
        result.add( template.getType() );
      }
      
    }
    
    application.getCollectionManager().put( "FilterView_DatastoreTemplates", result );
    
  }

  
}
