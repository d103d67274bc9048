package com.cyteto.v20.action.impl;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.application.Application;

/**
 * Lets an action be used where an old style application action is expected, e.g. as the action
 * of a menu entry. Performing the adapter performs the action.
 */
public class ActionAdapter
extends com.cyteto.v20.application.Action {

    private final Action action;


    public ActionAdapter( Action action ) {
        super( action.getName(), action.getCaption(), null, true, true, null, null, null, null,
               action.getIcon(), null, (byte) 5 );
        this.action = action;
    }


    @Override
    public void perform( Application application, Object context ) throws Exception {
        setContext( context );
        action.perform( application );
    }


}
