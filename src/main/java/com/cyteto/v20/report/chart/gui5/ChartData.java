package com.cyteto.v20.report.chart.gui5;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The data of a chart: the labels of the x axis and the series of values; toString gives the JSON
 * text that ChartView keeps in its Data field.
 */
public class ChartData {

    private final List<String> labels;

    private final List<ChartDataset> datasets;


    public ChartData( List<String> labels, List<ChartDataset> datasets ) {
        this.labels = labels;
        this.datasets = datasets;
    }


    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        json.put( "labels", new JSONArray( labels ) );
        JSONArray array = new JSONArray();
        for ( ChartDataset dataset : datasets ) {
            array.put( dataset.toJson() );
        }
        json.put( "datasets", array );
        return json.toString();
    }

}
