package com.cyteto.v20.gui.gui5.protocol;

import java.util.ArrayList;

/**
 * The values of the fields of one view, in the order they were added.
 */
public class ValuesForRef extends ArrayList<Value> {

    private static final long serialVersionUID = 1L;

    /**
     * Name of the value that holds the actions offered for the ref, e.g. for a row of a list.
     */
    public static final String ACTIONS = "_actions";


    /**
     * Returns the actions value of this ref, added when there is none yet, so actions added to it
     * are sent. The only caller, JSONMaker, passes false and adds to the result at once; no
     * meaning of the flag is known, so it changes nothing.
     */
    public ActionsValue getActions( boolean ignored ) {
        for ( Value value : this ) {
            if ( ACTIONS.equals( value.name ) ) {
                return new ActionsValue( value );
            }
        }
        ActionsValue actions = new ActionsValue();
        Value value = new Value();
        value.name = ACTIONS;
        value.value = actions.getValue();
        add( value );
        return actions;
    }

}
