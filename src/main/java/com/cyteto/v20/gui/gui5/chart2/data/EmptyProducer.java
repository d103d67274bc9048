/*
 * Returns an empty data object in either mode; BUBBLE uses it when periods are set.
 */
package com.cyteto.v20.gui.gui5.chart2.data;

import com.cyteto.v20.gui.gui5.chart2.Chart;
import com.cyteto.v20.json.JsonObject;

public class EmptyProducer implements Linear, Periodic {

    @Override
    public JsonObject linear( Chart chart ) {
        return new JsonObject();
    }

    @Override
    public JsonObject periodic( Chart chart ) {
        return new JsonObject();
    }
}
