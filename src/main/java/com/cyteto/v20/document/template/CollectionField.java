/*
 * Wraps one collection field of a Document and exposes its display settings as typed getters and
 * setters. It keeps no state of its own: every call reads or writes a property of that field in
 * the document. Two CollectionField objects for the same document and field therefore see each
 * other's changes. Boolean flags read as false when unset, except ShowToolbar, which reads as
 * true; string settings read as null. It also resolves the list style from several properties,
 * computes scroll and page sizes with defaults, encodes row actions as named properties and looks
 * up the template of the allowed document type.
 */
package com.cyteto.v20.document.template;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.locale.Loc;

import java.util.StringTokenizer;

public class CollectionField {
  
  
  /**
   * Property names under which the flags are stored on the field.
   */
  public static final String SHOW_CUT = "ShowCut";
  
  public static final String SHOW_COPY = "ShowCopy";

  public static final String SHOW_PASTE = "ShowPaste";

  public static final String SHOW_REMOVE = "ShowRemove";

  public static final String SHOW_INVERT = "ShowInvert";

  public static final String SHOW_FIND = "ShowFind";

  public static final String SHOW_QUICKSEARCH = "ShowQuicksearch";

  public static final String SHOW_EXPAND = "ShowExpand";
  

  public static final String SHOW_REPORT = "ShowReport";

  /**
   * ShowPrint, ShowToOverview and ShowListToDock have setters only, so their current values can be
   * read only from the document's properties.
   */
  private static final String SHOW_NEW = "ShowNew";

  
  private static final String SHOW_PRINT = "ShowPrint";

  private static final String SHOW_TOOVERVIEW = "ShowToOverview";

  private static final String SHOW_LISTTODOCK = "ShowListToDock";
  
  private static final String SHOW_FILTER = "ShowFilter";
  
  private static final String SHOW_TOOLBAR = "ShowToolbar";
  
  private static final String SHOW_TABLE = "ShowTable";
  private static final String SHOW_DOCUMENT_TYPES = "ShowDocumentTypes";
  private static final String DEFAULT_EXPANDED = "DefaultExpanded";
  private static final String SHOW_UPLOAD = "ShowUpload";
  private static final String SHOW_NAVIGATOR = "ShowNavigator";
  private static final String SHOW_SORT = "ShowSort";
  
  private static final String LIST_SHOW_CHECK_BOX = "ListShowCheckBox";
  private static final String LIST_SHOW_CHECK_TYPE = "ListShowType";
  private static final String LIST_SHOW_INDEX = "ListShowIndex";
  private static final String LIST_SHOW_ICON = "ListShowIcon";
  
  private static final String COLUMN_CONFIG = "ColumnConfig";
  
  public static final String OPEN_ACTION = "OpenAction";
 
  
  /**
   * getTargetTemplate allows this to be null; the other methods use it directly and so need a
   * non-null document.
   */
  private Document document;
  /**
   * Name of the wrapped field, passed as the field argument of every property call.
   */
  private String field;
  
  /**
   * Holds the same property name as the literal read in getTargetTemplate.
   */
  private String ALLOWED_DOCUMENT_TYPE = "AllowedDocumentType";


  
  
  public CollectionField( Document document, String field ) {
    
    this.document = document;
    this.field = field;
    
  }

  
  /**
   * getStyle and setStyle only delegate to the ListStyle methods.
   */
  public ListStyle getStyle() {
  
    return getListStyle();
  }
  
  
  /**
   * Resolves the style in a fixed order: a stored ListStyle wins; otherwise ShowListTag true gives
   * List; otherwise any List property gives Editable; otherwise Classic. Example: ShowListTag
   * false with List present yields Editable.
   */
  public ListStyle getListStyle() {
    
    Value listStyle = document.getProperty( field, "ListStyle" );
    
    if( J.notNull( listStyle ) ) {
      
      // valueOf needs the stored text to equal an enum constant's name, as setListStyle writes it
      // with style.name(); any other text throws IllegalArgumentException.
      return ListStyle.valueOf( listStyle.stringValue() );
    }
    
    Value showListTag = document.getProperty( field, "ShowListTag" );
    
    if( showListTag != null && showListTag.booleanValue() ) return ListStyle.List;
    
    if( document.getProperty( field, "List" ) != null ) return ListStyle.Editable;
    return ListStyle.Classic;
  }
  

  public void setStyle( ListStyle style ) {
    
    setListStyle( style );
  }
  
  
  /**
   * Writes the properties getListStyle reads. Only EditorGrid writes ListStyle; the other branches
   * leave a stored ListStyle in place, and getListStyle checks it first. A null style matches no
   * branch and changes nothing.
   */
  public void setListStyle( ListStyle style ) {
    
    if( style == ListStyle.List ) {
      
      document.setProperty( field, "ShowListTag", true );
      // Removing List matters because getListStyle treats any List property that is present as
      // Editable.
      document.removeProperty( document.getIndex( field ), "List" );
    }
    else if( style == ListStyle.Editable ) {
      
      document.setProperty( field, "ShowListTag", false );
      // getListStyle only checks that List is present, so its value is left empty.
      document.setProperty( field, "List", "" );
    }
    else if( style == ListStyle.Classic ) {
      
      document.setProperty( field, "ShowListTag", false );
      document.removeProperty( document.getIndex( field ), "List" );
    }
    else if( style == ListStyle.EditorGrid ) {
      
      document.setProperty( field, "ListStyle", style.name() );
      document.setProperty( field, "ShowListTag", false );
      document.removeProperty( document.getIndex( field ), "List" );
    }

    
  }
  
  
  private boolean get( String property ) {
    
    return get( property, false );
  }
  
  
  /**
   * An unset property gives defaultValue; a set one is converted by Value.booleanValue.
   */
  private boolean get( String property, boolean defaultValue ) {
    
    Value value = document.getProperty( field, property );
    if( value != null ) return value.booleanValue();
    return defaultValue;
  }
  
  
  /**
   * Returns null rather than an empty string when the property is unset.
   */
  private String getString( String property ) {
    
    Value value = document.getProperty( field, property );
    if( value != null ) return value.stringValue();
    return null;
  }
  
  
  private void set( String property, boolean value ) {
    
    document.setProperty( field, property, value );
  }
  
  
  private void set( String property, String value ) {
    
    document.setProperty( field, property, value );
  }
  
  
  public boolean getShowCut() {
    return get( SHOW_CUT );
  }
  
  public void setShowCut( boolean showCut ) {
    set( SHOW_CUT, showCut );
  }

  
  public boolean getShowCopy() {
    return get( SHOW_COPY );
  }
  
  public void setShowCopy( boolean showCopy ) {
    set( SHOW_COPY, showCopy );
  }
  
  public boolean getShowPaste() {
    return get( SHOW_PASTE );
  }
  
  public void setShowPaste( boolean showPaste ) {
    set( SHOW_PASTE, showPaste );
  }

  
  public boolean getShowRemove() {
    return get( SHOW_REMOVE );
  }
  
  public void setShowRemove( boolean showRemove ) {
    set( SHOW_REMOVE, showRemove );
  }

  
  public boolean getShowInvert() {
    return get( SHOW_INVERT );
  }
  
  public void setShowInvert( boolean showInvert ) {
    set( SHOW_INVERT, showInvert );
  }
  
  
  public boolean getShowFind() {
    return get( SHOW_FIND );
  }
  
  public void setShowFind( boolean showFind ) {
    set( SHOW_FIND, showFind );
  }

  
  public boolean getShowQuicksearch() {
    return get( SHOW_QUICKSEARCH );
  }
  
  public void setShowQuicksearch( boolean showQuicksearch ) {
    set( SHOW_QUICKSEARCH, showQuicksearch );
  }

  
  public boolean getShowExpand() {
    return get( SHOW_EXPAND );
  }
  
  public void setShowExpand( boolean showExpand ) {
    set( SHOW_EXPAND, showExpand );
  }
  
  
  public boolean getShowReport() {
    return get( SHOW_REPORT );
  }
  
  public void setShowReport( boolean showReport ) {
    set( SHOW_REPORT, showReport );
  }
  
  
  public boolean getShowNew() {
    return get( SHOW_NEW );
  }
  
  public void setShowNew( boolean showNew ) {
    set( SHOW_NEW, showNew );
  }


  public void setShowPrint( boolean showPrint ) {
    set( SHOW_PRINT, showPrint );
  }


  public void setShowToOverview( boolean showToOverview ) {
    set( SHOW_TOOVERVIEW, showToOverview );
  }


  public void setShowListToDock( boolean showListToDock ) {
    set( SHOW_LISTTODOCK, showListToDock );
  }
  

  
  /**
   * Sets the toolbar show* properties to false.
   */
  public void hideAllTools() {
    
    // Only the flags written here change; ShowExpand, ShowFilter, ShowToolbar, ShowUpload and the
    // list column flags keep their current values.
    setShowCut( false );
    setShowCopy( false );
    setShowPaste( false );
    setShowRemove( false );
    setShowInvert( false );
    
    setShowFind( false );
    setShowQuicksearch( false );
    
    setShowReport( false );
    
    setShowNew( false );
    
    
    // other 
    
    setShowPrint( false );
    setShowToOverview( false );
    setShowListToDock( false );
  }
  
  
  
  /**
   * Stored as plain text; getOpenAction returns null until it is set.
   */
  public void setOpenAction( String action ) {
    
    set( OPEN_ACTION, action );
  }
  
  
  public String getOpenAction() {
    
    return getString( OPEN_ACTION );
  }
  
  
  public boolean getShowFilter() {
    return get( SHOW_FILTER );    
  }
  
  
  public void setShowFilter( boolean showFilter ) {
    set( SHOW_FILTER, showFilter );
  }
  
  
  public void setAllowedDocumentType( String allowedDocumentType ) {
    
    set( ALLOWED_DOCUMENT_TYPE, allowedDocumentType );
  }
  
  
  public String getAllowedDocumentType() {
    
    return getString( ALLOWED_DOCUMENT_TYPE );
  }
  
  
  /**
   * Unlike the other flags, an unset ShowToolbar counts as shown.
   */
  public boolean getShowToolbar() {
    
    return get( SHOW_TOOLBAR, true );
  }
  
  
  public void setShowToolbar( boolean showToolbar ) {
    
    set( SHOW_TOOLBAR, showToolbar );
  }
  
  
  public boolean getShowTable() {
    
    return get( SHOW_TABLE );
  }
  
  
  public void setShowTable( boolean showTable ) {
    
    set( SHOW_TABLE, showTable );
  }
  
  
  public boolean getShowDocumentTypes() {
    
    return get( SHOW_DOCUMENT_TYPES );
  }
  
  
  public void setShowDocumentTypes( boolean showDocumentTypes ) {
    
    set( SHOW_DOCUMENT_TYPES, showDocumentTypes );
  }
  
  
  public boolean getDefaultExpanded() {
    
    return get( DEFAULT_EXPANDED );
  }
  
  
  public void setDefaultExpanded( boolean defaultExpanded ) {
    
    set( DEFAULT_EXPANDED, defaultExpanded );
  }
  
  
  /**
   * Starts from 15 for a CollectionDocument and 12 for any other document, and takes the stored
   * ScrollAmount only when it is set and above zero. Example: a ScrollAmount of 0 or -3 keeps the
   * default; 20 returns 20.
   */
  public int getScrollAmount() {
    
    int scrollAmount = (document instanceof CollectionDocument ) ? 15 : 12;
    
    if( document.getProperty( field, "ScrollAmount" ) != null && 
        document.getProperty( field, "ScrollAmount" ).intValue() > 0 ) {
      
      scrollAmount = document.getProperty( field, "ScrollAmount" ).intValue();
    }
    
    return scrollAmount;
  }
  
  
  public void setScrollAmount( int scrollAmount ) {
    
    // Stored as an int Value so getScrollAmount can read it back with intValue.
    document.setProperty( field, "ScrollAmount", new Value( scrollAmount ) );
  }
  
  
  /**
   * Defaults to 100 when PageSize is unset; a set value is returned as stored, with no bound
   * applied here.
   */
  public int getPageSize() {
    
    int pageSize = 100;
    
    Value property = document.getProperty( field, "PageSize" );
    
    if( J.notNull( property ) ) {
      
      pageSize = property.intValue();
    }
    
    return pageSize;
 }
  
  
  public void setPageSize( int pageSize ) {
    
    document.setProperty( field, "PageSize", new Value( pageSize ) );
  }
  
  
  
  public boolean getShowUpload() {
    
    return get( SHOW_UPLOAD );
  }
  
  
  public void setShowUpload( boolean showUpload ) {
    
    set( SHOW_UPLOAD, showUpload );
  }
  
  
  public boolean getShowNavigator() {
    
    return get( SHOW_NAVIGATOR );
  }
  
  
  public void setShowNavigator( boolean showNavigator ) {
    
    set( SHOW_NAVIGATOR, showNavigator );
  }

  
  public boolean getShowSort() {
    
    return get( SHOW_SORT );
  }
  
  
  public void setShowSort( boolean showSort ) {
    
    set( SHOW_SORT, showSort );
  }
  
  
  public boolean getShowCheckBox() {
    
    return get( LIST_SHOW_CHECK_BOX );
  }
  
  
  public void setShowCheckBox( boolean showCheckBox ) {
    
    set( LIST_SHOW_CHECK_BOX, showCheckBox );
  }


  public boolean getShowType() {
    
    return get( LIST_SHOW_CHECK_TYPE );
  }
  
  
  public void setShowType( boolean showType ) {
    
    set( LIST_SHOW_CHECK_TYPE, showType );
  }
 
  
  public boolean getShowIndex() {
    
    return get( LIST_SHOW_INDEX );
  }
  
  
  public void setShowIndex( boolean showIndex ) {
    
    set( LIST_SHOW_INDEX, showIndex );
  }
  
  
  public void setShowIcon( boolean showIcon ) {
    
    set( LIST_SHOW_ICON, showIcon );
  }

  
  public String getColumnConfig() {
    
    return getString( COLUMN_CONFIG );
  }
  
  
  public void setColumnConfig( String columnConfig ) {
    
    set( COLUMN_CONFIG, columnConfig );
  }
  
  
  public void setColumnConfig( ColumnConfig columnConfig ) {
    
    // A null config is stored as an empty string, so getColumnConfig then returns that string
    // rather than null.
    setColumnConfig( columnConfig == null ? "" : columnConfig.format() );
  }
  

  
  /**
   * Resolves the template of the allowed document type, optionally prefixed with "datastore.".
   */
  public DocumentTemplate getTargetTemplate() {
    
    // Returns null when there is no document, no AllowedDocumentType property, or J.isNull rejects
    // the property.
    Value property = document == null ? null : document.getProperty( field, "AllowedDocumentType" );
    String allowedDocumentType = J.isNull( property ) ? null : property.stringValue();
    DocumentTemplate targetTemplate = null;
        
    if( allowedDocumentType != null ) {
      
      String datastoreName = null;
     
      // A dot splits the value into datastore and type names, and only the first two tokens are
      // used: "store.Order" looks up type Order in datastore store.
      if( allowedDocumentType.indexOf( 46 ) != -1 ) {
        
        StringTokenizer words = new StringTokenizer( allowedDocumentType, "." );
        datastoreName = words.nextToken();
        allowedDocumentType = words.nextToken();
      }
      
      Application application = document.getApplication();
      
      // Without an explicit datastore, the type is looked up in the document's own datastore, or
      // by type name alone when the document has none.
      if( datastoreName != null ) {
        
        targetTemplate = application.getTemplate( datastoreName, allowedDocumentType );
      }
      else if( document.getDatastore() == null ) {
        
        targetTemplate = application.getTemplate( allowedDocumentType );
      }
      else {
        
        targetTemplate = application.getTemplate( document.getDatastore(), allowedDocumentType );
      }
    }
    

    return targetTemplate;
  }


  /**
   * Enabled, ShowCaption and StateId are written under literal names and have no getters here.
   */
  public void setEnabled( boolean enabled ) {
    
    set( "Enabled", enabled );
  }
  
  
  /**
   * Stores a row action as a group of properties named RowAction_<name>_<part>, with parts Action,
   * Icon and Index, plus Caption and Tooltip when present. A later call with the same name
   * overwrites the group, but a caption or tooltip set earlier stays if the new action has none.
   * Example: an action named Edit at index 2 writes RowAction_Edit_Index from J.formatInt(2).
   */
  public void addRowAction( int index, RowAction rowAction ) {
    
    set( "RowAction_" + rowAction.getName() + "_Action", rowAction.getActionCommand() );
    set( "RowAction_" + rowAction.getName() + "_Icon", rowAction.getIcon() );
    
    if( rowAction.getCaption() != null ) set( "RowAction_" + rowAction.getName() + "_Caption", Loc.format( rowAction.getCaption() ) );
    if( rowAction.getTooltip() != null ) set( "RowAction_" + rowAction.getName() + "_Tooltip", Loc.format( rowAction.getTooltip() ) );
    
    set( "RowAction_" + rowAction.getName() + "_Index", J.formatInt( index ) );
  }
  
  
  public void setShowCaption( boolean showCaption ) {
    
    set( "ShowCaption", showCaption );  
  }
  
  
  public void setStateId( String stateId ) {
    
    set( "StateId", stateId );
  }
  

  public String getName() {
    return field;
  }
  
}
