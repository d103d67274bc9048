/*
 * Declares the settings a single field can carry, each constant fixing a description, a
 * ValueSpectrum classifying its value, and a default Value that is null, Value.TRUE(),
 * Value.FALSE() or, for TextHistory alone, new Value(0). The values are assigned once in the
 * private constructor and exposed only through three getters, the same way as DocumentProperty. A
 * null default means the property has no fallback, which differs from false: TrueOrFalse
 * properties such as AutoCommit and Unicode default to null, so a reader of getDefaultValue cannot
 * assume a boolean for every TrueOrFalse entry.
 */
package com.cyteto.bsm.api.document;

import com.cyteto.v20.document.Value;

public enum FieldProperty {
  /**
   * Uses ListOfDocumentTypes rather than DocumentType since one value may name several
   * comma-separated types, for example two types written as A,B.
   */
  AllowedDocumentType( "Type of documents which may be linked here. If multiple: comma separated list.", ValueSpectrum.ListOfDocumentTypes, null ),
  /**
   * TrueOrFalse spectrum but a null default, so getDefaultValue returns null here, not a false
   * Value.
   */
  AutoCommit( "Automatically submit field values to backend when values are changed", ValueSpectrum.TrueOrFalse, null ),
  AutoFillCollection( "Automatically fill collection with values from a query", ValueSpectrum.TrueOrFalse, Value.FALSE() ),
  AutoNumber( "Name of an auto number definition for generated numbers or $UID for a generated unique ID.", ValueSpectrum.AutoNumberName, null ),
  AutoNumberAfterCreate( "If true, an auto number will be created for this field when a new document is created", ValueSpectrum.TrueOrFalse, Value.FALSE() ),
  BackgroundColor( "Fix background color", ValueSpectrum.Color, null ),
  BackLink( "Field in linked document which contains link back to this document", ValueSpectrum.FieldName, null ),
  /**
   * One of six properties defaulting to Value.TRUE(), together with Enabled,
   * InitialValueOverwrite, IsPersistent, Null and Visible.
   */
  CacheQuery( "Cache the list in the field", ValueSpectrum.TrueOrFalse, Value.TRUE() ),
  Caption( "Field caption", ValueSpectrum.Caption, null ),
  CaptionsCategory( "Name of category to translate field captions and collection values", ValueSpectrum.CaptionsCategory, null ),
  Collection( "Name of collection of available values for field.", ValueSpectrum.CollectionName, null ),
  ColumnConfig( "Columns of a grid field.", ValueSpectrum.ColumnConfig, null ),
  Descriptive( "If and on which position should this value be displayed in document name. Give a index number.", ValueSpectrum.OrderParamater, null ),
  DefaultType( "Value type of entries of a collection.", ValueSpectrum.ValueType, null ),
  DropDownWidth( "Drop down list width in pixel", ValueSpectrum.Size, null ),
  Enabled( "Field is editable", ValueSpectrum.TrueOrFalse, Value.TRUE() ),
  EmptyText( "Text to be displayed in empty text fields", ValueSpectrum.Caption, null ),
  FieldSet( "Name of field set in which this field will be grouped", ValueSpectrum.FieldSetName, null ),
  /**
   * Per the descriptions, FieldUnique makes this one field unique on its own, whereas Unique
   * further down marks fields whose values are combined into one uniqueness check, so two fields
   * both set to Unique are judged together, not separately.
   */
  FieldUnique( "Field value shall be unieque among all documents of this type. Contrary to Unique, only this one field is seen as unique.", ValueSpectrum.TrueOrFalse, Value.FALSE() ),
  Figure( "Name of figure, figure script or an expression", ValueSpectrum.FigureSpecification, null ),
  FlyerFolderInfo( "Show file names of the folder with the same name as the field.", ValueSpectrum.TrueOrFalse, Value.FALSE() ),
  ForceReadOnlyList( "In gui5 force a list to be NOT editable", ValueSpectrum.TrueOrFalse, Value.FALSE() ),
  ForegroundColor( "Fix text color", ValueSpectrum.Color, null ),
  ForeignKeyName( "Name of sql foreign key constraint. The default name is FK_documentType_fieldName.", ValueSpectrum.SqlIdentifier, null ),
  FullWidth( "Show list in full width of view", ValueSpectrum.TrueOrFalse, Value.FALSE() ),
  ImportantList( "In gui5 force a list to use maximum available space. Multiple important lists can be placed on one view", ValueSpectrum.TrueOrFalse, Value.FALSE() ),
  InitialTab( "The specified tab is displayed first when a document is opened via the field.", ValueSpectrum.TabName, null ),
  InitializeOnChange( "comma seperated list of fields to initialize when this field changes", ValueSpectrum.FieldName, null ),
  InitialValue( "Value to be put into a field when creating a document", ValueSpectrum.InitialValueSpecification, null ),
  InitialValueOverwrite( "if enabled, InitialValue will also overwrite existing values", ValueSpectrum.TrueOrFalse, Value.TRUE() ),
  IsKey( "Whether or not this field is a key of the document", ValueSpectrum.TrueOrFalse, Value.FALSE() ),
  IsMonospace( "Whether or not this field is displayed in a monospace font", ValueSpectrum.TrueOrFalse, Value.FALSE() ),
  IsPersistent( "Whether or not the value of this field is saved in the datastore", ValueSpectrum.TrueOrFalse, Value.TRUE() ),
  IsSelectBox( "add a drop down field to collection fields for selecting new entries", ValueSpectrum.TrueOrFalse, Value.FALSE() ),
  MustBeInCollection( "Value of field must be an entry in its dropdown collection", ValueSpectrum.TrueOrFalse, Value.FALSE() ),
  /**
   * Defaults to true, so per its description a field may be empty unless this is set to false.
   */
  Null( "Whether or not this field may be empty", ValueSpectrum.TrueOrFalse, Value.TRUE() ),
  OnChange( "Action that should be performed when this field changes", ValueSpectrum.ActionCommand, null ),
  OnConfirm( "Action to be performed when user confirmed an input value", ValueSpectrum.ActionCommand, null ),
  OpenAction( "Action to be performed when an entry of the list field is clicked (Default is opening the row entry document)", ValueSpectrum.ActionCommand, null ),
  /**
   * BeforeDate and AfterDate each name another date field; per their descriptions the named field
   * must come before, or after, this field's date.
   */
  BeforeDate( "Date field which chronologically must come before this field's date.", ValueSpectrum.FieldName, null ),
  Precision( "Amount of decimal digits used in float fields", ValueSpectrum.Size, null ),
  AfterDate( "Date field which chronologically must come after this field's date.", ValueSpectrum.FieldName, null ),
  Query( "Name of query or idql query", ValueSpectrum.QuerySpecification, null ),
  RespectCreateAccessRights( "If a user has no rights to the AllowedDocumentType, NewRows and New button are not displayed.", ValueSpectrum.TrueOrFalse, Value.FALSE() ),
  RelationName( "Name of sql relation. The default name is the field name.", ValueSpectrum.SqlIdentifier, null ),
  Secret( "Field value is not displayed like in password fields", ValueSpectrum.TrueOrFalse, Value.FALSE() ),
  ShowInSearchResult( "If and on which position should this value be displayed in search result. Give a column number.", ValueSpectrum.OrderParamater, null ),
  Size( "Size of text fields", ValueSpectrum.Size, null ),
  Sorting( "Turn off sorting of localized drop down fields (\"No\")", ValueSpectrum.SortingSpecification, null ),
  SubFolderInfo( "Show file names of the field flyer and all sub folders. Use with FlyerFolderInfo.", ValueSpectrum.TrueOrFalse, Value.FALSE() ),
  SubType( "Sub type of fields", ValueSpectrum.SubType, null ),
  TextColumns( "Number of columns (characters) for text fields", ValueSpectrum.Size, null ),
  TextRows( "Number of rows for text fields", ValueSpectrum.Size, null ),
  Type( "Type of content the field contains", ValueSpectrum.ValueType, null ),
  UnspecifiedLinkType( "Type of linked documents in this field is not specified. Any type is allowed.", ValueSpectrum.TrueOrFalse, Value.FALSE() ),
  /**
   * A null default keeps an unset Unicode distinct from an explicit false, which the description
   * relies on to fall back to the datastore setting.
   */
  Unicode( "MS SQL supports unicode columns (nchar, nvarchar, ntext). Usually this is configured in the datastore. But if you want to override this for some columns, define it here.", ValueSpectrum.TrueOrFalse, null ),
  Unique( "Field value should be unique among all documents of this type. All fields with Unique will seen as be combined to be unique.", ValueSpectrum.TrueOrFalse, Value.FALSE() ),
  Unit( "Unit displayed next to a number value", ValueSpectrum.Unit, null ),
  ValueBasedFormats( "Name of value based formats to set background color, foreground color or text of field depending on field value.", ValueSpectrum.ValueBasedFormatsName, null ),
  ValueBasedFormatSourceField( "Name of field to inherit value based formats from", ValueSpectrum.FieldName, null ),
  Visible( "Field is visible", ValueSpectrum.TrueOrFalse, Value.TRUE() ),
  /**
   * Shares the Size spectrum with DropDownWidth, and both describe a drop-down width in pixels.
   */
  Width( "Drop down field width in pixel", ValueSpectrum.Size, null ),
  ReadableWithExistence( "The field is allowed to be read even if access to the document is only at EXISTENCE level", ValueSpectrum.TrueOrFalse, Value.FALSE() ),
  /**
   * The five actions from CopyAction to RemoveAction share one description and the ActionCommand
   * spectrum, each standing for its own replaced standard action.
   */
  CopyAction( "Action which should be executed instead of the standard action.", ValueSpectrum.ActionCommand, null ),
  CutAction( "Action which should be executed instead of the standard action.", ValueSpectrum.ActionCommand, null ),
  FindAction( "Action which should be executed instead of the standard action.", ValueSpectrum.ActionCommand, null ),
  PasteAction( "Action which should be executed instead of the standard action.", ValueSpectrum.ActionCommand, null ),
  RemoveAction( "Action which should be executed instead of the standard action.", ValueSpectrum.ActionCommand, null ),
  HtmlEditor( "An editor is displayed for text fields so that manual formatting is possible.", ValueSpectrum.TrueOrFalse, Value.FALSE() ),
  /**
   * The only property here with a numeric default, new Value(0), under the Count spectrum; by its
   * description, zero means no inputs are stored.
   */
  TextHistory( "Number of text inputs to be stored for later use.", ValueSpectrum.Count, new Value( 0 ) ),
  /**
   * TextHistoryId, TextHistoryForAllUsers and TextHistoryCollection refine the history set up by
   * TextHistory: a shared id spans fields, while TextHistoryForAllUsers spans users.
   */
  TextHistoryId( "Id which can be used in other fields to share the text history.", ValueSpectrum.Id, null ),
  TextHistoryForAllUsers( "If true, the text history is shared among all users. Otherwise the text history is user specific." , ValueSpectrum.TrueOrFalse, Value.FALSE() ),
  /**
   * The last constant has no trailing comma, so a new constant added here needs a comma after this
   * one and must come before the semicolon.
   */
  TextHistoryCollection( "Name of collection (may be coded) to pre fill text history." , ValueSpectrum.CollectionName, null )
  ;

  private String description;

  private ValueSpectrum valueSpectrum;

  /**
   * Set once when the enum initialises its constants, so every call to getDefaultValue for a given
   * constant returns that same Value instance.
   */
  private Value defaultValue;

  private FieldProperty(String description, ValueSpectrum valueSpectrum, Value defaultValue) {
    this.description = description;
    this.valueSpectrum = valueSpectrum;
    this.defaultValue = defaultValue;
  }

  public String getDescription() {
    return description;
  }

  public ValueSpectrum getValueSpectrum() {
    return valueSpectrum;
  }

  public Value getDefaultValue() {
    return defaultValue;
  }


}
