/*
 * Helpers that build single list columns from template fields and resolve a view's column config.
 * columnConfig prefers a configuration already held by the field component and otherwise asks
 * ColumnConfigView. column turns a field name into a ListColumn, taking each setting from its
 * argument when given and from field properties otherwise. columnCaption makes the _Caption
 * description column used by ColumnConfigString.
 */
package com.cyteto.v20.gui.cgi.list.config.gui5;

import com.cyteto.bsm.api.gui.FieldDescription;
import com.cyteto.v20.J;
import com.cyteto.v20.ajax.extjs.ListMaster;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.LoadContext;
import com.cyteto.v20.document.TemplateBasedValueFormat;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.SimpleDocumentField;
import com.cyteto.v20.gui.Align;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.Gui5StandardView;
import com.cyteto.v20.gui.layouts.base.DocumentFieldWrapper;
import com.cyteto.v20.gui.util.FieldUtils;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.SortOrder;

public class ColumnConfigUtil {

  public static ColumnConfig columnConfig(
      Gui5EnabledView view,
      String name,
      LoadContext loadContext) {

    Document document = view.getDocument();
    // When the view's document lacks the field and the view is a Gui5StandardView, the field is
    // looked up in its non-persistent document instead.
    if ( ! document.has( name ) && view instanceof Gui5StandardView ) {

      document = ((Gui5StandardView)view).getNonPersistentDocument();
    }

    return columnConfig( document, (FieldComponent)view.get( name ), name, loadContext );
  }


  public static ColumnConfig columnConfig(
      Document document,
      FieldComponent component,
      String name,
      LoadContext loadContext) {

    // A null component goes straight to ColumnConfigView.
    ColumnConfig columnConfig = component == null ? null : component.getColumnConfig();
    if ( columnConfig != null ) {

      return columnConfig;
    }
    else {

      return ColumnConfigView.get( document, component, name, loadContext );
    }
  }


  public static ListColumn column(
      Application application,
      Document parent,
      DocumentTemplate template,
      String name,
      ValueFormatContainer formatContainer,
      ColumnConfigContainer configContainer,
      int width,
      LocalizeableObject caption,
      SortOrder order,
      EditorType editorType,
      Boolean showSum,
      LoadContext loadContext,
      boolean grouped) {

    boolean dummyField = false;
    DocumentField field = template.getField( name );
    // An unknown name still gets a column, backed by a dummy field carrying only the name; such a
    // column gets no visual format.
    if ( field == null ) {

      SimpleDocumentField dummy = new SimpleDocumentField();
      dummy.setName( name );
      field = dummy;
      dummyField = true;
    }

    byte type = field.getType();
    // Types 1 and 2 set isNumber, and types 4, 5 and 6 set isDate. Either flag right-aligns the
    // column, and isNumber also turns sums on by default.
    boolean isNumber =
        type == 2 || type == 1;
    boolean isDate =
        type == 4 ||
            type == 5 ||
            type == 6;

    // Sum display precedence is the showSum argument, then the field's ShowSum property, then
    // isNumber. For example, a type 2 field without ShowSum shows a sum unless the caller passed
    // false.
    Value sum = field.getProperty( "ShowSum" );

    ListColumn column = new ListColumn(
        name,
        caption != null ? caption : field.getCaption(),
        order != null ? order : SortOrder.UNSORTED,
        new TemplateBasedValueFormat(
            template,
            name ),
        dummyField ? null : formatContainer.getVisualFormat( application, template, name ),
        ColumnType.VALUE,
        field.getProperty( "LinkPrefix", new Value( (byte)0 ) ).stringValue(),
        showSum != null
            ? showSum
            : J.notNull( sum ) ? sum.booleanValue() : isNumber,
        editorType != null ? editorType : EditorType.forField( field ),
        application.gui5() ?
            null :
            ListMaster.createLoader( application, field, loadContext ) );

    // Width 0 means take the field's Width property, which itself defaults to 0. Only a positive
    // result is applied; otherwise the column keeps its own default width.
    if ( width == 0 ) {

      width = field.getProperty( "Width", new Value( 0 ) ).intValue();
    }

    if ( width > 0 ) {

      column.setWidth( width );
    }

    column.setGrouped( grouped );

    // ForceLoadOnExpand is applied only outside gui5 mode and defaults to false; ExpandOnFocus is
    // always set and defaults to true.
    if ( ! application.gui5() ) {

      column.setForceLoadOnExpand(
          field.getProperty( "ForceLoadOnExpand", new Value( false ) ).booleanValue() );
    }

    column.setExpandOnFocus(
        field.getProperty( "ExpandOnFocus", new Value( true ) ).booleanValue() );

    if ( isNumber || isDate ) {

      column.setAlign( Align.Right );
    }

    // The field description is built from the same field, including the dummy field for unknown
    // names.
    FieldDescription fieldDescription = FieldUtils.createFieldDescription(
        application,
        parent,
        new DocumentFieldWrapper( field ),
        template,
        null,
        configContainer,
        null,
        null,
        field );

    column.setFieldDescription( fieldDescription );

    return column;
  }


  /**
   * A null visible gives a hidden but hideable column, true a visible hideable one, and false a
   * hidden column the user cannot show.
   */
  public static ListColumn columnCaption(Boolean visible) {

    ListColumn column = new ListColumn( "_Caption", Loc.name( "Description" ), null, null,
        null, ColumnType.VALUE, null, false, null, null );
    column.setVisible( visible != null && visible );
    column.setHideable( visible == null || visible.booleanValue() );

    return column;
  }

}
