/*
 * Builds a chart's data JSON when its config lists no periods.
 */
package com.cyteto.v20.gui.gui5.chart2.data;

import com.cyteto.v20.gui.gui5.chart2.Chart;
import com.cyteto.v20.json.JsonObject;

public interface Linear {

    public JsonObject linear( Chart chart );

}
