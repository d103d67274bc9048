package com.cyteto.v20.gui.gui5.protocol;

/**
 * A field set placed into a cell of a row.
 */
public class NestedFieldSet {

    public String xtype = "nestedfieldset";

    public FieldSet fieldset;


    public NestedFieldSet( FieldSet fieldSet ) {
        this.fieldset = fieldSet;
    }

}
