package com.cyteto.v20.rest.restlet;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.pojo.CanCreateJSON;
import com.cyteto.v20.pojo.Pojos;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.Map;

import org.restlet.data.MediaType;
import org.restlet.representation.WriterRepresentation;

/**
 * Creates the JSON representation of an object. An object implementing {@code CanCreateJSON}
 * writes itself; any other object is decomposed into its properties.
 */
public class JsonRepresentation extends WriterRepresentation {

    private final Object item;

    private final int indentFactor;

    public JsonRepresentation( Object item, int indentFactor, Date expires, Date modified ) {
        super( MediaType.APPLICATION_JSON );
        this.item = item;
        this.indentFactor = indentFactor;
        setExpirationDate( expires );
        setModificationDate( modified );
    }


    @Override
    public void write( Writer writer ) throws IOException {
        try {
            writer.write( createJson( item ).toString( indentFactor ) );
        } catch ( JSONException ex ) {
            throw new IOException( ex.getMessage(), ex );
        }
        writer.flush();
    }


    /**
     * One JSON entity per entry, in the order of the entries.
     */
    public static JSONArray createJson( Iterable<?> entries ) {
        JSONArray array = new JSONArray();
        for ( Object entry : entries ) {
            array.put( createJson( entry ) );
        }
        return array;
    }


    /**
     * Like the "Entry" elements of XmlRepresentation: each of its properties under its name; a list
     * property becomes a JSON array.
     */
    private static JSONEntity createJson( Object item ) {
        if ( item instanceof CanCreateJSON ) {
            return ( (CanCreateJSON) item ).createJSON();
        }
        if ( item == null || item instanceof JSONEntity || item instanceof Iterable ) {
            return Pojos.createJson( item );
        }
        JSONObject json = new JSONObject();
        try {
            for ( Map.Entry<String, Object> property : XmlRepresentation.properties( item ).entrySet() ) {
                Object value = property.getValue();
                json.put( property.getKey(), value instanceof Iterable ? Pojos.createJson( value )
                    : value instanceof Number || value instanceof Boolean ? value : "" + value );
            }
        } catch ( JSONException ex ) {
            throw new RuntimeException( ex );
        }
        return json;
    }


}
