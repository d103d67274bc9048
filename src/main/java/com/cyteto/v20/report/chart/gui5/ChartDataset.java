package com.cyteto.v20.report.chart.gui5;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One series of values of a chart, one value for each label of the chart data.
 */
public class ChartDataset {

    private final List<Object> values;


    public ChartDataset( List<Object> values ) {
        this.values = values;
    }


    JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put( "data", new JSONArray( values ) );
        return json;
    }

}
