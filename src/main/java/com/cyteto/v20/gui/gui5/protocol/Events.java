/*
 * List of events that json() turns into one JsonArray, keeping the list order.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.json.JsonArray;
import com.cyteto.v20.json.JsonBuilder;

import java.util.ArrayList;

public class Events extends ArrayList<Event> {

    public JsonArray json() {
        JsonBuilder jb = JsonBuilder.getInstance();
        JsonArray result = jb.array();

        for ( Event event : this ) {
            // Each element is built with jb.value from the event's toJSONString result, not from
            // its json object.
            result.add( jb.value( event.toJSONString() ) );
        }

        return result;
    }

}
