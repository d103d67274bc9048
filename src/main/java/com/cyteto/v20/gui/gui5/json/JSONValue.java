package com.cyteto.v20.gui.gui5.json;

/**
 * A named value as the client sent it. The value stays in its json form (String, Number,
 * Boolean, JSONArray, JSONObject or JSONObject.NULL).
 */
public class JSONValue {

    private final String name;

    private final Object value;


    public JSONValue( String name, Object value ) {
        this.name = name;
        this.value = value;
    }


    public String getName() {
        return name;
    }


    public Object getValue() {
        return value;
    }


    @Override
    public String toString() {
        return name + "=" + value;
    }

}
