package com.cyteto.v20.action;

/**
 * A callback that has been registered somewhere and can be reached through an action command,
 * e.g. as the action of a button.
 */
public interface RegisteredCallback {


    /**
     * The action command that calls this callback, e.g. "callback:c0".
     */
    public String format();


}
