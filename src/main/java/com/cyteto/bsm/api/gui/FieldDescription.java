/*
 * Holds the display and editing settings for one field: its name, caption, value type, text box
 * size, and options for images, links, selection, numbers and time. Each setting is a plain
 * property with a getter and a setter that store the value unchecked, so calls can come in any
 * order and unset object references stay null. Equality and hashing depend only on the name, so
 * instances keyed by name in hash-based collections collide exactly when their names match. Beyond
 * storage, the class splits the allowed document type into two parts and maps hours and days
 * switches to a display format code.
 */
package com.cyteto.bsm.api.gui;

import com.cyteto.bsm.api.document.SubType;
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.v20.J;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.StringUtils;

import java.io.Serializable;

public class FieldDescription implements Serializable {

  /**
   * An explicit value keeps the serialization identity fixed instead of letting it be computed
   * from the class shape, which would change when members are edited.
   */
  private static final long serialVersionUID = 1L;

  private String name;

  private String unit;
  /**
   * Boxed so that null can mean "not set"; callers unboxing these without a null check would
   * throw.
   */
  private Integer textRows;
  private Integer textColumns;

  private ValueType valueType;

  public String getName() {
    return name;
  }

  public void setName( String name ) {
    this.name = name;
  }

  public String getUnit() {
    return unit;
  }

  public void setUnit( String unit ) {
    this.unit = unit;
  }

  public Integer getTextRows() {
    return textRows;
  }

  public void setTextRows( Integer value ) {
    textRows = value;
  }

  public Integer getTextColumns() {
    return textColumns;
  }

  public void setTextColumns( Integer value ) {
    textColumns = value;
  }

  public ValueType getValueType() {
    return valueType;
  }

  public void setValueType( ValueType valueType ) {
    this.valueType = valueType;
  }

  private boolean upload = false;

  public boolean isUpload() {
    return upload;
  }

  public void setUpload( boolean upload ) {
    this.upload = upload;
  }

  private boolean htmlEditor = false;
  /**
   * Has no initializer, so like the other uninitialized booleans here it starts false.
   */
  private boolean selectBox;

  public boolean isHtmlEditor() {
    return htmlEditor;
  }

  public void setHtmlEditor( boolean value ) {
    htmlEditor = value;
  }

  public boolean isSelectBox() {
    return selectBox;
  }

  public void setSelectBox( boolean selectBox ) {
    this.selectBox = selectBox;
  }

  private boolean image = false;
  private String imageEmpty;
  private Integer imageWidth;
  private Integer imageHeight;
  private String imageFolder;
  private String imageName;

  public boolean isImage() {
    return image;
  }

  public void setImage( boolean image ) {
    this.image = image;
  }

  public String getImageEmpty() {
    return imageEmpty;
  }

  public void setImageEmpty( String imageEmpty ) {
    this.imageEmpty = imageEmpty;
  }

  public Integer getImageWidth() {
    return imageWidth;
  }

  public void setImageWidth( Integer imageWidth ) {
    this.imageWidth = imageWidth;
  }

  public Integer getImageHeight() {
    return imageHeight;
  }

  public void setImageHeight( Integer imageHeight ) {
    this.imageHeight = imageHeight;
  }

  public String getImageFolder() {
    return imageFolder;
  }

  public void setImageFolder( String imageFolder ) {
    this.imageFolder = imageFolder;
  }

  public String getImageName() {
    return imageName;
  }

  public void setImageName( String imageName ) {
    this.imageName = imageName;
  }

  private SubType subType;

  public SubType getSubType() {
    return subType;
  }

  public void setSubType( SubType subType ) {
    this.subType = subType;
  }

  private Buttons buttons;

  public Buttons getButtons() {
    return buttons;
  }

  public void setButtons( Buttons buttons ) {
    this.buttons = buttons;
  }

  private LocalizeableObject caption;

  public LocalizeableObject getCaption() {
    return caption;
  }

  public void setCaption( LocalizeableObject caption ) {
    this.caption = caption;
  }

  private ValueType defaultType;

  public ValueType getDefaultType() {
    return defaultType;
  }

  public void setDefaultType( ValueType defaultType ) {
    this.defaultType = defaultType;
  }

  private ListConfig listConfig;

  public ListConfig getListConfig() {
    return listConfig;
  }

  public void setListConfig( ListConfig listConfig ) {
    this.listConfig = listConfig;
  }

  private String stateId;

  public String getStateId() {
    return stateId;
  }

  public void setStateId( String stateId ) {
    this.stateId = stateId;
  }

  private String allowedDocumentType;

  public String getAllowedDocumentType() {
    return allowedDocumentType;
  }

  /**
   * Returns null when no allowed document type is set, otherwise a two-element array: with a dot
   * the parts before and after the first dot as StringUtils.beforeFirst and afterFirst give them,
   * without one the fixed prefix "Default" and the whole value. For example "Invoice" becomes
   * ["Default", "Invoice"].
   */
  public String[] parseAllowedDocumentType() {
    String[] result = null;
    String raw = getAllowedDocumentType();
    if( raw != null ) {
      result = new String[ 2 ];
      // The dot test picks the branch; without it a value lacking a dot would be handed to the
      // before/after helpers instead of getting the "Default" prefix.
      if( raw.contains( "." ) ) {
        result[ 0 ] = StringUtils.beforeFirst( raw, "." );
        result[ 1 ] = StringUtils.afterFirst( raw, "." );
      }
      else {
        result[ 0 ] = "Default";
        result[ 1 ] = raw;
      }
    }

    return result;
  }

  public void setAllowedDocumentType( String allowedDocumentType ) {
    this.allowedDocumentType = allowedDocumentType;
  }

  private String backLink;

  public String getBackLink() {
    return backLink;
  }

  public void setBackLink( String backLink ) {
    this.backLink = backLink;
  }

  private boolean cutDocuments = false;
  private ColumnConfig columnConfig;
  private String numberFormat;
  private boolean valueSelection;

  public boolean getCutDocuments() {
    return cutDocuments;
  }

  public void setCutDocuments( boolean cutDocuments ) {
    this.cutDocuments = cutDocuments;
  }

  public ColumnConfig getColumnConfig() {
    return columnConfig;
  }

  public void setColumnConfig( ColumnConfig columnConfig ) {
    this.columnConfig = columnConfig;
  }

  public String getNumberFormat() {
    return numberFormat;
  }

  public void setNumberFormat( String numberFormat ) {
    this.numberFormat = numberFormat;
  }

  public boolean hasValueSelection() {
    return valueSelection;
  }

  public void setValueSelection( boolean valueSelection ) {
    this.valueSelection = valueSelection;
  }

  /**
   * Starts true, as does showDays below, so both units are on until switched off.
   */
  private boolean showHours = true;

  public boolean showHours() {
    return showHours;
  }

  public void setShowHours( boolean value ) {
    showHours = value;
  }

  private boolean showDays = true;

  public boolean showDays() {
    return showDays;
  }

  public void setShowDays( boolean value ) {
    showDays = value;
  }

  /**
   * Starts at 8; this class only stores it and does nothing with it itself.
   */
  private double hoursPerDay = 8;

  public double getHoursPerDay() {
    return hoursPerDay;
  }

  public void setHoursPerDay( double value ) {
    hoursPerDay = value;
  }

  /**
   * Unlike hours and days, months start switched off.
   */
  private boolean showMonths = false;

  public boolean showMonths() {
    return showMonths;
  }

  public void setShowMonths( boolean showMonths ) {
    this.showMonths = showMonths;
  }

  private boolean isTime = false;
  /**
   * Null until set, meaning no precision was given.
   */
  private Integer precision;

  public void setIsTime( boolean isTime ) {
    this.isTime = isTime;
  }

  public boolean getIsTime() {
    return isTime;
  }

  public Integer getPrecision() {
    return precision;
  }

  public void setPrecision( Integer precision ) {
    this.precision = precision;
  }

  private boolean secret = false;
  private Integer size;
  private Integer maxLength;
  private boolean isLink;
  private String linkPrefix;
  private boolean linkAsPin;
  private String displayFormat;
  private String selectionGroupSeparator;
  private String tooltip;

  public boolean getSecret() {
    return secret;
  }

  public void setSecret( boolean secret ) {
    this.secret = secret;
  }

  public Integer getSize() {
    return size;
  }

  public void setSize( Integer size ) {
    this.size = size;
  }

  public Integer getMaxLength() {
    return maxLength;
  }

  public void setMaxLength( Integer maxLength ) {
    this.maxLength = maxLength;
  }

  public boolean isLink() {
    return isLink;
  }

  public void setIsLink( boolean isLink ) {
    this.isLink = isLink;
  }

  public String getLinkPrefix() {
    return linkPrefix;
  }

  public void setLinkPrefix( String linkPrefix ) {
    this.linkPrefix = linkPrefix;
  }

  public boolean getLinkAsPin() {
    return linkAsPin;
  }

  public void setLinkAsPin( boolean linkAsPin ) {
    this.linkAsPin = linkAsPin;
  }

  public String getDisplayFormat() {
    return displayFormat;
  }

  /**
   * Computes the format from the two arguments, not from the showHours and showDays fields, so
   * changing those fields later leaves the stored displayFormat as it was; there is no setter
   * taking a raw format string.
   */
  public void setDisplayFormat( boolean showHours, boolean showDays ) {
    this.displayFormat = getDisplayFormat( showHours, showDays );
  }

  /**
   * Both flags true give "h/pt", days alone give "pt", and every other case, including both false,
   * gives "h".
   */
  public static String getDisplayFormat( boolean showHours, boolean showDays ) {
    String result;

    if( showHours && showDays )
      result = "h/pt";
    else if( showDays )
      result = "pt";
    else
      result = "h";

    return result;
  }

  public String getSelectionGroupSeparator() {
    return selectionGroupSeparator;
  }

  public void setSelectionGroupSeparator( String selectionGroupSeparator ) {
    this.selectionGroupSeparator = selectionGroupSeparator;
  }

  @Override
  public String toString() {
    // Returns null for an unnamed instance.
    return name;
  }

  @Override
  public int hashCode() {
    // Uses the name to agree with equals; an unnamed instance falls back to the identity hash from
    // Object, so two unnamed instances normally hash differently.
    return name == null ? super.hashCode() : name.hashCode();
  }

  @Override
  public boolean equals( Object other ) {
    // Null and any non-FieldDescription fail the instanceof test and are never equal; for two
    // instances only the names are compared, so all other settings are ignored.
    if( other instanceof FieldDescription ) {
      return J.equal(
          name,
          ( (FieldDescription)other ).name
      );
    }
    else
      return false;
  }

  public String getTooltip() {
    return tooltip;
  }

  public void setTooltip( String tooltip ) {
    this.tooltip = tooltip;
  }

  /**
   * Text history, like the note preview and monospace options below, starts switched off.
   */
  private boolean showTextHistory = false;
  private String emptyText;

  public boolean showTextHistory() {
    return this.showTextHistory;
  }

  public void setShowTextHistory( boolean showTextHistory ) {
    this.showTextHistory = showTextHistory;
  }

  public String getEmptyText() {
    return emptyText;
  }

  public void setEmptyText( String value ) {
    emptyText = value;
  }

  private boolean noteShowPreview = false;

  public boolean getNoteShowPreview() {
    return noteShowPreview;
  }

  public void setNoteShowPreview( boolean value ) {
    noteShowPreview = value;
  }

  private boolean isMonospace = false;

  public boolean isMonospace() {
    return isMonospace;
  }

  public void setMonospace( boolean monospace ) {
    isMonospace = monospace;
  }
}
