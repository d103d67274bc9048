package com.cyteto.v20.flow.outlet;

import com.cyteto.v20.flow.Outlet;
import com.cyteto.v20.flow.Target;

/**
 * Base of the outlets. An outlet ends a flow, so nothing can be linked after it.
 */
public abstract class AbstractOutlet implements Outlet {

    @Override
    public void link( Target target ) {
        throw new IllegalStateException( "An outlet ends the flow; no target can follow " + getClass().getSimpleName() );
    }

}
