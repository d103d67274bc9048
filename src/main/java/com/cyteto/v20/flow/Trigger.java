package com.cyteto.v20.flow;

/**
 * Starts a flow by running its tap.
 */
public class Trigger {

    private Tap tap;


    public Trigger( Tap tap ) {
        this.tap = tap;
    }


    public void fire( FlowContext context ) {
        tap.run( context );
    }

}
