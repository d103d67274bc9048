/*
 * Holds one query parameter: a name, an optional document type, a field, a value and a
 * multi-select flag. It also provides a copy constructor and a readable toString.
 */
package com.cyteto.v20.datastore.impl;

import com.cyteto.v20.J;
import com.cyteto.v20.util.lang.Nullable;

public class UserParameter implements Nullable {

    public String name;
    public String documentType;
    public String field;
    public String value;

    /**
     * Private and false by default, unlike the public fields.
     */
    private boolean   multiSelect = false;





    public UserParameter() {}





    public UserParameter( UserParameter original ) {

        this.name           = original.name;
        this.documentType   = original.documentType;
        this.field          = original.field;
        this.value          = original.value;
        this.multiSelect    = original.multiSelect;

    }





    /**
     * Nullness is judged on value alone, through J.isNull.
     */
    @Override
    public boolean isNull() { return J.isNull( value ); }





    /**
     * Example: name "region", documentType "Order", field "code" and value "EU" give "region ->
     * Order.code(=EU)". A null documentType drops "Order.", and a null value drops the
     * parenthesis.
     */
    @Override
    public String toString() {

        StringBuilder   sb = new StringBuilder();
        sb.append( name );
        sb.append( " -> " );
        if ( documentType != null ) {

            sb.append( documentType );
            sb.append( "." );

        }

        sb.append( field );
        if ( value != null ) {

            sb.append( "(=" + value + ")" );

        }

        return sb.toString();

    }





    public void setAllowMultiSelect( boolean multiSelect ) {
        this.multiSelect = multiSelect;
    }





    public boolean getAllowMultiSelection() {
        return multiSelect;
    }

}
