/*
 * Describes a button cell through public fields, with xtype defaulting to "button" and role to
 * "trigger". rowspan and colspan are boxed and stay null until set through CellElement.
 */
package com.cyteto.v20.gui.gui5.protocol;

public class Button implements CellElement {

    public String name;

    public String text;

    public String tooltip;

    public String icon;

    public String xtype = "button";

    public String role = "trigger";

    public String action;

    public String ref;

    public String bgColor;

    public String fgColor;

    public Integer rowspan;

    public Integer colspan;


    @Override
    public void setRowspan( int rowspan ) {
        this.rowspan = rowspan;
    }


    @Override
    public void setColspan( int colspan ) {
        this.colspan = colspan;
    }

}
