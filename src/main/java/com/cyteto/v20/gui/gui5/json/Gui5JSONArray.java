package com.cyteto.v20.gui.gui5.json;

import com.cyteto.v20.ajax.json.JSONArray;

/**
 * A json array of the gui5 protocol, e.g. the rows of a bulk load.
 */
public class Gui5JSONArray extends JSONArray {

    public Gui5JSONArray() {
        super();
    }

}
