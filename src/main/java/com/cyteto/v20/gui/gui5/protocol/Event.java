/*
 * One event for the client: json() always writes "type" and adds "ref", "field" and "data" only
 * when they are not null. getData creates an empty data object on first use, so callers can fill
 * it and have it included.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.gui.JsonProducer;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.json.JsonBuilder;
import com.cyteto.v20.json.JsonObject;

public class Event implements JsonProducer {

    private final String type;
    private Gui5Ref ref;
    private String field;
    private JsonObject data;

    public Event( String type ) {
        this.type = type;
    }

    public Event( Gui5Ref ref, String type ) {

        this.ref = ref;
        this.type = type;

    }

    public Event( Gui5Ref ref, String type, String field ) {

        this.ref = ref;
        this.type = type;
        this.field = field;

    }

    @Override
    public JsonObject json() {

        JsonBuilder jb = JsonBuilder.getInstance();
        JsonObject root = jb.object();

        root.put( jb.entry( "type", type ) );

        if ( ref != null ) {

            // The ref is written as its string form.
            root.put( jb.entry( "ref", ref.toString() ) );

        }

        if ( field != null ) {

            root.put( jb.entry( "field", field ) );

        }

        if ( data != null ) {

            root.put( jb.entry( "data", data ) );

        }

        return root;

    }

    public void setData( JsonObject data ) {
        this.data = data;
    }

    public JsonObject getData() {

        if ( data == null ) {
            // After the first getData call, json() always includes "data", even when nothing was
            // put into it.
            data = new JsonObject();
        }

        return data;

    }

}
