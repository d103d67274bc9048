package com.cyteto.v20.report.chart.gui5;

import org.json.JSONObject;

/**
 * The options of a chart as the browser's chart library reads them; toString gives the JSON text
 * that ChartView keeps in its Config field. A new config lets the chart fill its box.
 */
public class ChartConfig {

    private final JSONObject json = new JSONObject();


    public ChartConfig() {
        json.put( "responsive", true );
        json.put( "maintainAspectRatio", false );
    }


    @Override
    public String toString() {
        return json.toString();
    }

}
