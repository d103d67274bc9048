package com.cyteto.v20.action;

import com.cyteto.v20.cache.LifetimeContainer;

/**
 * Performs "callback:&lt;id&gt;" action commands on the callbacks registered in a container.
 */
public class Callbacks {


    private Callbacks() {
    }


    /**
     * Calls the callback registered under the command's id.
     *
     * @throws IllegalStateException if no callback is registered under that id (any more)
     */
    public static void call( LifetimeContainer<Callback> container, ActionCommand command ) {
        Callback callback = container.get( command.getCommand() );
        if ( callback == null ) {
            throw new IllegalStateException( "No callback registered for " + command.format() );
        }
        callback.callback();
    }


}
