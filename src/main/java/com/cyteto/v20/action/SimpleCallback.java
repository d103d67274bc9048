package com.cyteto.v20.action;

/**
 * Called back with a single value, e.g. the option a user chose in a dialog.
 */
public interface SimpleCallback {


    /**
     * @param value     the value handed back, may be null
     */
    public void callback( String value );


}
