/*
 * Holds one drop-down row: a caption, an optional error message and one string value per column
 * name.
 */
package com.cyteto.v20.gui.gui5.protocol;

import java.util.HashMap;
import java.util.Map;

public class DropDownLine {

    private String caption;

    private String errorMessage;

    private Map<String,String> values = new HashMap<String, String>();


    public String getCaption() {
        return caption;
    }


    public String getValue( String column ) {
        // Returns null for a column that was never set.
        return values.get( column );
    }


    public void setCaption( String caption ) {
        this.caption = caption;
    }


    /**
     * Stores the message that getErrorMessage returns.
     */
    public void setError( String errorMessage ) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }


    public void setValue( String column, String value ) {
        values.put( column, value );
    }

}
