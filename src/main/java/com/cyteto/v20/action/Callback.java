package com.cyteto.v20.action;

/**
 * Called back once something the caller waited for has happened, e.g. a dialog was confirmed.
 */
public interface Callback {


    public void callback();


}
