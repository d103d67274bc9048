package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.ListColumns;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Input component for the document field of the same name. The settings here take precedence
 * over the properties of the document field (see FieldUtils.createFieldDescription).
 */
public class FieldComponent
  extends FocusableComponent
{


  public FieldComponent( String name, Geometry geometry ) {
    super( (byte) 3, name, geometry );
  }


  /**
   * 0 (or less) means not set; the size then comes from the document field.
   */
  private int textColumns = 0;
  private int textRows = 0;
  private String query;
  private String collection;
  private boolean secret = false;
  private boolean enabled = true;
  private boolean required = false;
  private boolean characterCounter = false;
  private boolean htmlEditor = false;
  private boolean showGoto = false;
  private boolean showRemove = false;
  private boolean showPaste = false;
  private byte viewDetails = 0;
  private String onReturn;
  private String emptyText;
  private String style;
  private LocalizedString aboveCaption;
  private Buttons buttons;
  private ListStyle listStyle;
  private ListColumns listColumns;
  private ListConfig listConfig;
  private ColumnConfig columnConfig;


  public int getTextColumns() {
    return textColumns;
  }


  public void setTextColumns( int textColumns ) {
    this.textColumns = textColumns;
  }


  public int getTextRows() {
    return textRows;
  }


  public void setTextRows( int textRows ) {
    this.textRows = textRows;
  }


  /**
   * Query that provides the selectable values, or null.
   */
  public String getQuery() {
    return query;
  }


  public void setQuery( String query ) {
    this.query = query;
  }


  /**
   * Name of the collection that provides the selectable values, or null.
   */
  public String getCollection() {
    return collection;
  }


  public void setCollection( String collection ) {
    this.collection = collection;
  }


  public boolean getSecret() {
    return secret;
  }


  public void setSecret( boolean secret ) {
    this.secret = secret;
  }


  public boolean getEnabled() {
    return enabled;
  }


  public void setEnabled( boolean enabled ) {
    this.enabled = enabled;
  }


  public boolean getRequired() {
    return required;
  }


  public void setRequired( boolean required ) {
    this.required = required;
  }


  public boolean getCharacterCounter() {
    return characterCounter;
  }


  public void setCharacterCounter( boolean characterCounter ) {
    this.characterCounter = characterCounter;
  }


  public boolean getHtmlEditor() {
    return htmlEditor;
  }


  public void setHtmlEditor( boolean htmlEditor ) {
    this.htmlEditor = htmlEditor;
  }


  public void setShowGoto( boolean showGoto ) {
    this.showGoto = showGoto;
  }


  public boolean getShowRemove() {
    return showRemove;
  }


  public void setShowRemove( boolean showRemove ) {
    this.showRemove = showRemove;
  }


  public boolean getShowPaste() {
    return showPaste;
  }


  public void setShowPaste( boolean showPaste ) {
    this.showPaste = showPaste;
  }


  public void setViewDetails( byte viewDetails ) {
    this.viewDetails = viewDetails;
  }


  /**
   * Action performed when return is pressed in the field.
   */
  public void setOnReturn( String onReturn ) {
    this.onReturn = onReturn;
  }


  public String getEmptyText() {
    return emptyText;
  }


  /**
   * Text shown while the field is empty.
   */
  public void setEmptyText( String emptyText ) {
    this.emptyText = emptyText;
  }


  public String getStyle() {
    return style;
  }


  /**
   * CSS style of the input, e.g. "width:200px".
   */
  public void setStyle( String style ) {
    this.style = style;
  }


  /**
   * Caption shown above the field, or null.
   */
  public LocalizedString getAboveCaption() {
    return aboveCaption;
  }


  public void setAboveCaption( LocalizedString aboveCaption ) {
    this.aboveCaption = aboveCaption;
  }


  public Buttons getButtons() {
    return buttons;
  }


  public void setButtons( Buttons buttons ) {
    this.buttons = buttons;
  }


  public ListStyle getListStyle() {
    return listStyle;
  }


  public void setListStyle( ListStyle listStyle ) {
    this.listStyle = listStyle;
  }


  public ListColumns getListColumns() {
    return listColumns;
  }


  public void setListColumns( ListColumns listColumns ) {
    this.listColumns = listColumns;
  }


  /**
   * List settings of a collection field, or null for those of the document field.
   */
  public ListConfig getListConfig() {
    return listConfig;
  }


  public void setListConfig( ListConfig listConfig ) {
    this.listConfig = listConfig;
  }


  /**
   * Columns of a collection field, or null for those of the document field.
   */
  public ColumnConfig getColumnConfig() {
    return columnConfig;
  }


  public void setColumnConfig( ColumnConfig columnConfig ) {
    this.columnConfig = columnConfig;
  }

}
