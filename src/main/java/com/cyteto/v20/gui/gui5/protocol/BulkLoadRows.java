/*
 * Collects row objects in one Gui5JSONArray so they can be sent together. createJSON returns that
 * same array, so rows added later are still part of it.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.gui.gui5.json.Gui5JSONArray;
import com.cyteto.v20.gui.gui5.json.Gui5JSONObject;
import com.cyteto.v20.pojo.CanCreateJSON;

/** Collects row objects to send them as one json array. */
public class BulkLoadRows implements CanCreateJSON {

    Gui5JSONArray rows;


    public BulkLoadRows() {
        rows = new Gui5JSONArray();
    }


    @Override
    public JSONEntity createJSON() {
        // Returns the live array, not a copy.
        return rows;
    }


    public void add( Gui5JSONObject rowObject ) {
        rows.put( rowObject );
    }

}
