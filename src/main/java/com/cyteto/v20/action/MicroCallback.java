package com.cyteto.v20.action;

import com.cyteto.bsm.api.action.CommandType;
import com.cyteto.v20.cache.LifetimeContainer;

/**
 * A callback that registers itself in a container on creation, typically the callbacks of a view
 * (View.getCallbacks()). Its action command "callback:&lt;id&gt;" reaches it through
 * {@link Callbacks#call(LifetimeContainer, ActionCommand)} for as long as the container lives.
 */
public abstract class MicroCallback
implements Callback, RegisteredCallback {


    private final String id;


    public MicroCallback( LifetimeContainer<Callback> container ) {
        this.id = container.add( this );
    }


    @Override
    public String format() {
        return new ActionCommand( CommandType.callback, id, null ).format();
    }


}
