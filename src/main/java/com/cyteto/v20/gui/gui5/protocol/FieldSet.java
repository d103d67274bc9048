package com.cyteto.v20.gui.gui5.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of rows in a form, optionally with a caption and a border. A field set without xtype
 * is the plain container of a tab.
 */
public class FieldSet implements CellElement {

    public String xtype = "fieldset";

    public String caption;

    public Label description;

    public Boolean border;

    public Boolean collapsible;

    public Boolean collapsed;

    public Boolean stateful;

    public Integer padding;

    public Integer rowspan;

    public Integer colspan;

    public List<Row> rows = new ArrayList<>();


    /**
     * Appends a new empty row and returns it.
     */
    public Row addRow() {
        Row row = new Row();
        addRow( row );
        return row;
    }


    public void addRow( Row row ) {
        rows.add( row );
    }


    public boolean isEmpty() {
        return rows.isEmpty();
    }


    @Override
    public void setRowspan( int rowspan ) {
        this.rowspan = rowspan;
    }


    @Override
    public void setColspan( int colspan ) {
        this.colspan = colspan;
    }

}
