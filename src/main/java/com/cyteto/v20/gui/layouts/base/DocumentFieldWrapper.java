/*
 * Adapts a DocumentField to the layout Field interface, answering most questions by reading one
 * named property of the field and converting it, with null or a fixed default when the property is
 * absent. Several answers are constants: never read-only, never secret, never always-required, and
 * no raw HTML caption or caption styles. The required flag, list columns, list config and buttons
 * are computed on first request and cached in fields, so a wrapper keeps those first answers even
 * if the field or document later changes.
 */
package com.cyteto.v20.gui.layouts.base;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.Dimension;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.cgi.html.Textarea;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.gui5.json.Style;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.Field;
import com.cyteto.v20.gui.layouts.ListColumns;
import com.cyteto.v20.gui.layouts.Separator;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.lang.SimpleObjectAdapter;

import java.util.Set;

public class DocumentFieldWrapper implements Field {


  private DocumentField field;
  /**
   * Boolean rather than boolean, so that null can mean "not asked yet"; see getRequired.
   */
  private Boolean required;
  /**
   * Wrapping the parsed result in an adapter makes the field non-null after the first computation
   * whatever the result is, so parsing is not repeated.
   */
  private SimpleObjectAdapter< ListColumns > listColumns;
  private SimpleObjectAdapter< ListConfig > listConfig;
  private Buttons buttons;


  public DocumentFieldWrapper( DocumentField field ) {
    this.field = field;
  }


  @Override
  public String getName() {
    return field.getName();
  }


  @Override
  public LocalizedString getCaption() {
    return field.getCaption();
  }


  @Override
  public Set< SimpleAction > getActions() {
    return field.getActions();
  }


  /**
   * Returns null when J.isNull reports the FieldSet property absent, otherwise its string value.
   */
  @Override
  public String getFieldSet() {
    Value property = field.getProperty( "FieldSet" );
    return J.isNull( property ) ? null : property.stringValue();
  }


  @Override
  public Separator getSeparatorAbove() {
    return parseSeparator( field.getProperty( "SeparatorAbove" ) );
  }


  @Override
  public Separator getSeparatorBelow() {
    return parseSeparator( field.getProperty( "SeparatorBelow" ) );
  }


  /**
   * Shared by both separator getters. The property string must exactly name a Separator constant;
   * otherwise valueOf throws, the error goes to BSM.fatal and null is returned, the same as when
   * the property is absent.
   */
  private Separator parseSeparator( Value property ) {
    if ( J.notNull( property ) ) {
      try {
        return Separator.valueOf( property.stringValue() );
      } catch ( Exception ex ) {
        BSM.fatal( ex, "Illegal specifier SeparatorAbove=\"" + property + "\"" ); // Will not stop.
        return null;
      }
    } else {
      return null;
    }
  }


  /**
   * The first document passed decides the result. It is cached and returned on every later call,
   * whatever document those calls pass.
   */
  @Override
  public boolean getRequired( Document document ) {
    if ( required == null ) {
      required = document.isRequired( field.getName() );
    }
    return required;
  }


  @Override
  public boolean getAlwaysRequired() {
    return false;
  }


  @Override
  public boolean getReadOnly() {
    return false;
  }


  /**
   * A field is hidden only when a Visible property exists and is false; with no such property it
   * is shown.
   */
  @Override
  public boolean getHidden() {
    Value property = field.getProperty( "Visible" );
    return J.isNull( property ) ? false : !property.booleanValue();
  }


  @Override
  public boolean getSecret() {
    return false;
  }


  /**
   * Returns a size only when TextRows or TextColumns is set. Columns default to 40. Rows come from
   * TextRows, else from Textarea.defaultTextRows applied to Size, else 1. For example,
   * TextColumns=60 alone yields 60 by 1, and TextRows=5 alone yields 40 by 5.
   */
  @Override
  public Dimension getDimension() {

    Value textRows = field.getProperty( "TextRows" );
    Value textColumns = field.getProperty( "TextColumns" );

    if ( J.notNull( textRows ) || J.notNull( textColumns ) ) {

      int x = textColumns == null ? 40 : textColumns.intValue();
      int y = 1;

      if ( textRows == null ) {

        Value size = field.getProperty( "Size" );
        if ( size != null ) {
          y = Textarea.defaultTextRows( size.intValue() );
        }

      } else {
        y = textRows.intValue();
      }

      return new Dimension( x, y );

    } else {
      return null;
    }
  }


  @Override
  public ListStyle getListStyle() {
    return field.getListStyle();
  }


  /**
   * Parsed once, by a method chosen by list style: Editable uses parseProperty_List, List uses
   * parseProperty_ColumnConfig, and any other style caches an empty adapter. columnsPerRow only
   * matters on the first call; later calls return the cached result whatever value is passed.
   */
  @Override
  public ListColumns getListColumns( int columnsPerRow ) {
    if ( listColumns == null ) {
      if ( field.getListStyle() == ListStyle.Editable ) {
        listColumns = new SimpleObjectAdapter<>( ListColumns.parseProperty_List( field, columnsPerRow ) );
      } else if ( field.getListStyle() == ListStyle.List ) {
        listColumns = new SimpleObjectAdapter<>( ListColumns.parseProperty_ColumnConfig( field, columnsPerRow ) );
      } else {
        listColumns = new SimpleObjectAdapter<>();
      }
    }
    return listColumns.get();
  }


  /**
   * Same caching and style dispatch as getListColumns, without a column count; the ColumnConfig
   * parse is given null as its second argument.
   */
  @Override
  public ListConfig getListConfig() {
    if ( listConfig == null ) {
      if ( field.getListStyle() == ListStyle.Editable ) {
        listConfig = new SimpleObjectAdapter<>( ListConfig.parseProperty_List( field ) );
      } else if ( field.getListStyle() == ListStyle.List ) {
        listConfig = new SimpleObjectAdapter<>( ListConfig.parseProperties_ColumnConfig( field, null ) );
      } else {
        listConfig = new SimpleObjectAdapter<>();
      }
    }
    return listConfig.get();
  }


  /**
   * True if either ShowTable or FullWidth is true. Each is checked on its own, so one being false
   * or absent does not cancel the other.
   */
  @Override
  public boolean getFullWidth() {
    boolean result = false;
    Value property = field.getProperty( "ShowTable" );
    if ( J.notNull( property ) && property.booleanValue() ) result = true;
    property = field.getProperty( "FullWidth" );
    if ( J.notNull( property ) && property.booleanValue() ) result = true;
    return result;
  }


  @Override
  public boolean getImportantList() {
    Value property = field.getProperty( "ImportantList" );
    return property != null && property.booleanValue();
  }


  @Override
  public boolean getShowAsOverview() {
    Value property = field.getProperty( "ShowAsOverview" );
    return property != null && property.booleanValue();
  }


  @Override
  public boolean isSpace() {
    return false;
  }


  @Override
  public boolean isLabel() {
    return false;
  }


  @Override
  public String getRawHtmlCaption() {
    return null;
  }


  @Override
  public Style getCaptionStyle() {
    return null;
  }


  @Override
  public Style getAboveCaptionStyle() {
    return null;
  }


  /**
   * Like the other string-valued properties below, returns null when the property is absent,
   * otherwise its string value.
   */
  @Override
  public String getAboveCaption() {
    Value property = field.getProperty( "AboveCaption" );
    return J.isNull( property ) ? null : property.stringValue();
  }


  @Override
  public String getCollectionName() {
    Value property = field.getProperty( "Collection" );
    return J.isNull( property ) ? null : property.stringValue();
  }


  @Override
  public String getQuery() {
    Value property = field.getProperty( "Query" );
    return J.isNull( property ) ? null : property.stringValue();
  }


  @Override
  public String getCaptionsCategory() {
    Value property = field.getProperty( "CaptionsCategory" );
    return J.isNull( property ) ? null : property.stringValue();
  }


  /**
   * Buttons are built from the template only for field types 8 and 7, with noApp applied, and the
   * result is cached. For any other type the field stays null, so every call returns null.
   */
  @Override
  public Buttons getButtons() {
    if ( buttons == null ) {
      if ( field.getType() == 8 || field.getType() == 7 ) {
        buttons = new TemplateBasedButtons( field ).noApp();
      }
    }
    return buttons;
  }


  @Override
  public String getGroupItem() {
    Value property = field.getProperty( "GroupItem" );
    return J.isNull( property ) ? null : property.stringValue();
  }


  @Override
  public String getWidth() {
    Value property = field.getProperty( "Width" );
    return J.isNull( property ) ? null : property.stringValue();
  }


  @Override
  public String toString() {
    return field.toString();
  }

}
