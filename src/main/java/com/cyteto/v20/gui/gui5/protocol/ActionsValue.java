/*
 * Wraps a JSON array of action strings, either taken from a Value or newly created, and appends an
 * action's string only when the array does not already contain it.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.application.BsmLogger;

/** Abstraction for actions fields. */
public class ActionsValue {

    private JSONArray array;


    public ActionsValue( Value value ) {

        // The cast expects value.value to hold a JSONArray; the same array object is kept, so
        // addAction also changes the Value's content.
        array = (JSONArray)value.value;

    }


    public ActionsValue() {
        array = new JSONArray();
    }


    public void addAction( Action action ) {

        String actionString = action.getActionString().toString();

        // Linear scan for an equal string; an entry that cannot be read as a string is logged and
        // the scan goes on.
        for ( int i=0; i<array.length(); ++i ) {

            try {

                if ( J.equal( actionString, array.getString( i ) ) ) {
                    return;
                }

            }
            catch ( JSONException ex ) {

                BsmLogger.log( ex );

            }

        }

        // Reached only when no entry matched, so each action string is stored once.
        array.put( actionString );

    }


    public JSONArray getValue() {
        return array;
    }

}
