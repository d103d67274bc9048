/*
 * Describes one list column for the client through public fields plus two annotated private
 * fields. setConfig fills a column from a ListColumn: it first sets xtype from the field
 * description or from the editor type, then the name, caption, alignment and flags, and some later
 * steps depend on that xtype. Most flags are left null while the config keeps its setting and get
 * an explicit value only when it deviates. Columns can be nested through addChildColumn, and
 * setReadonly stores only true.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsm.api.gui.FieldDescription;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.Align;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.pojo.FieldName;
import com.cyteto.v20.util.SortOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Column {

    public String xtype;

    public String name;

    public String caption;

    public String align;

    public String emptyCellText;

    public String tooltip;

    public String menuText;

    public Boolean sealed;

    public Boolean draggable;

    public Boolean resizeable;

    public Boolean menuDisabled;

    public Boolean groupable;

    public Boolean sortable;

    public Boolean filterable;

    public Boolean hideable;

    public Boolean hidden;

    public Boolean expandOnFocus;

    public Boolean textHistory;

    public Boolean htmlEditor;

    public String sortOrder;

    public Boolean fixed;
    
    public Boolean movable;

    @FieldName( "readonly" )
    private Boolean readonly;

    public Integer width;

    public Integer dropDownWidth;

    public Boolean isCaption;

    public Boolean isValue;

    public String summaryType;

    public String multiSummary;

    public Field editor;

    @FieldName( "columns" )
    private List< Column > childColumns;


    public Column() {
    }


    public Column( String name, String caption ) {

        this.name = name;
        this.caption = caption;

    }


    public void setConfig(
            Application application,
            ListColumn config ) {

        ColumnType type = config.getType();
        String field = config.getField();
        Align textAlign = config.getAlign();
        int columnWidth = config.getWidth();
        int dropDownWidth = config.getDropDownWidth();
        FieldDescription fieldDescription = config.getFieldDescription();

        if ( fieldDescription != null ) {
            // A field description decides the type; otherwise the editor type is looked up in
            // editorTypeToValueType, and an editor type missing from that map gives a null xtype.
            setType( fieldDescription.getValueType().toLegacy() );
        }
        else {
            setType( editorTypeToValueType.get( config.getEditorType() ) );
        }

        // Column types TYPE, STATE, DESCRIPTION and LOCALVALUE have fixed names in
        // columnTypeToName; for other types the lookup gives null and J.onNull also receives the
        // config field.
        name = J.onNull( columnTypeToName.get( type ), field );
        caption = config.getCaption( application );
        align = textAlign != null ? textAlign.forJavascript() : null;

        // Enabled features leave their flag null; only a disabled feature writes true or false,
        // e.g. a sortable column keeps sortable null and an unsortable one gets false.
        menuDisabled = config.getEnableColumnMenu() ? null : true;
        sortable = config.getSortable() ? null : false;
        filterable = config.getFilterable() ? null : false;
        hidden = config.getVisible() ? null : true;
        width = columnWidth > 0 ? columnWidth : null;

        // Uses the xtype set above: a BOOLEAN column whose configured width is 0 or negative gets
        // width 30.
        if ( width == null && "BOOLEAN".equals( xtype ) ) {
            width = 30;
        }

        this.dropDownWidth = dropDownWidth > 0 ? dropDownWidth : null;
        textHistory = config.getTextHistory() ? true : null;
        htmlEditor = config.isHtmlEditor() ? true : null;
        fixed = config.getFixed() ? true : null;
        movable = config.getMovable() ? null : false;
        // Copied unchanged, unlike the other flags, which are normalized to null.
        hideable = config.getHideable();
        expandOnFocus = config.getExpandOnFocus() ? null : false;
        summaryType = config.hasSum() ? "sum" : null;

        // An INTEGER column without a sum gets an empty summaryType string instead of null.
        if ( summaryType == null && "INTEGER".equals( xtype ) ) {
            summaryType = "";
        }

        multiSummary = config.getMultiSummaryField();

        SortOrder order = config.getSortOrder();

        // Both null and UNSORTED leave sortOrder null.
        if ( order != null && order != SortOrder.UNSORTED ) {

            sortOrder = order == SortOrder.ASCENDING ? "ASC" : "DESC";

        }

        // A disabled column or one with editor type None becomes read-only; otherwise readonly
        // keeps its previous value.
        if ( !config.getEnabled() || config.getEditorType() == EditorType.None ) {
            readonly = true;
        }

        // A number editor without a field description gets an editor Field whose format is
        // "#,###.##".
        if ( config.getFieldDescription() == null && config.getEditorType() == EditorType.Number ) {

            editor = new Field();
            editor.format = "#,###.##";

        }

    }


    public void setType( Byte type ) {
        // A null type clears xtype; other codes are turned into the upper-cased name of their
        // ValueType.
        xtype = type != null ? ValueType.forLegacy( type ).name().toUpperCase() : null;
    }


    public void addChildColumn( Column column ) {

        // Created on the first child, so getChildColumns returns null for a column without
        // children.
        if ( childColumns == null ) {
            childColumns = new ArrayList< Column >();
        }

        childColumns.add( column );

    }


    public List< Column > getChildColumns() {
        return childColumns;
    }


    /* Maps editor types to legacy value type codes. */
    private static Map< EditorType, Byte > editorTypeToValueType;
    static {

        // Used only when a column has no field description.
        editorTypeToValueType = new HashMap< EditorType, Byte >();
        editorTypeToValueType.put( EditorType.Text, (byte) 0 );
        editorTypeToValueType.put( EditorType.Selectfield, (byte) 0 );
        editorTypeToValueType.put( EditorType.Date, (byte) 4 );
        editorTypeToValueType.put( EditorType.Time, (byte) 6 );
        editorTypeToValueType.put( EditorType.DateTime, (byte) 5 );
        editorTypeToValueType.put( EditorType.Number, (byte) 2 );
        editorTypeToValueType.put( EditorType.Checkbox, (byte) 3 );
        editorTypeToValueType.put( EditorType.DocumentLink, (byte) 8 );

    }


    private static Map< ColumnType, String > columnTypeToName;
    static {

        columnTypeToName = new HashMap< ColumnType, String >();
        columnTypeToName.put( ColumnType.TYPE, "_type" );
        columnTypeToName.put( ColumnType.STATE, "_state" );
        columnTypeToName.put( ColumnType.DESCRIPTION, "_description" );
        columnTypeToName.put( ColumnType.LOCALVALUE, "_localvalue" );

    }


    public Boolean getReadonly() {
        return readonly;
    }


    public void setReadonly( Boolean readonly ) {

        this.readonly = readonly;

        // Stores only true: setReadonly(false) and setReadonly(null) both leave null, and checking
        // for null first keeps a null argument from being unboxed.
        if ( readonly == null || !this.readonly ) {
            this.readonly = null;
        }

    }

}
