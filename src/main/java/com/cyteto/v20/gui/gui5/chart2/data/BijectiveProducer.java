/*
 * Builds data for doughnut, pie and polar charts, where each label gets its own slice color.
 * linear() turns each visible row into one label and spreads its y values over one dataset per y
 * column. periodic() makes one dataset per distinct period. Both finish with setColor, which gives
 * every dataset a color array parallel to the labels, so it must run after all labels have been
 * added.
 */
package com.cyteto.v20.gui.gui5.chart2.data;

import com.cyteto.v20.gui.gui5.chart2.Chart;
import com.cyteto.v20.gui.gui5.chart2.Colors;
import com.cyteto.v20.gui.gui5.chart2.Data;
import com.cyteto.v20.json.JsonArray;
import com.cyteto.v20.json.JsonBuilder;
import com.cyteto.v20.json.JsonObject;
import com.cyteto.v20.json.JsonPrimitive;

import java.awt.Color;

public class BijectiveProducer implements Linear, Periodic {

    private static final JsonBuilder JB = JsonBuilder.getInstance();

    @Override
    public JsonObject linear( Chart chart ) {
        Helper helper = new Helper( chart );

        JsonObject root = helper.createRootData();

        JsonArray datasets = root.get( JsonArray.class, "datasets" );
        JsonArray labels = root.get( JsonArray.class, "labels" );
        for (var entry : chart.getData() ) {
            if ( helper.isHidden( entry ) ) {
                continue;
            }
            String label = Helper.createLabel( entry.x );
            labels.add( JsonPrimitive.of( label ) );
            for ( int y = 0; y < entry.y.size(); y++ ) {
                // Datasets are created the first time a row reaches column y, titled by the
                // config's y header at the same position; a row with more y values than config.y
                // has headers throws on that get.
                if ( y >= datasets.size() ) {
                    JsonObject dataset = helper.createDataset( chart.getConfig().y.get( y ) );
                    // Only the first y column shows at first; the others are added hidden.
                    if ( y > 0 ) {
                        dataset.put( JB.entry( "hidden", true ) );
                    }
                    datasets.add( dataset );
                }
                JsonObject dataset = datasets.get( JsonObject.class, y );
                addData( dataset.get( JsonArray.class, "data" ), entry, y );
            }
        }
        setColor( root );
        return root;
    }

    @Override
    public JsonObject periodic( Chart chart ) {
        Helper helper = new Helper( chart );
        JsonObject root = helper.createPeriodicRootData();
        JsonArray periods = root.get( JsonArray.class, "periods" );
        JsonArray headers = root.get( JsonArray.class, "headers" );
        JsonArray datasets = root.get( JsonArray.class, "datasets" );
        JsonArray labels = root.get( JsonArray.class, "labels" );

        // Each distinct period gets a dataset, and each visible row adds one value per distinct
        // header, read at periodIndex * headers + headerIndex; e.g. with 2 headers, period 1 and
        // header 0 read y[2].
        for (int periodIndex = 0; periodIndex < periods.size(); periodIndex++) {
            String period = periods.get( periodIndex ).toString();
            JsonObject dataset = helper.createDataset( period );
            datasets.add( dataset );
            JsonArray data = dataset.get( JsonArray.class, "data" );
            for ( var entry : chart.getData() ) {
                if ( helper.isHidden( entry ) ) {
                    continue;
                }
                for(int headerIndex = 0; headerIndex < headers.size(); headerIndex++) {
                    // Labels are collected only during the first period so they are not repeated
                    // per period, but they are added once per header, so a row yields as many
                    // equal labels as there are headers.
                    if ( periodIndex == 0 ) {
                        String label = Helper.createLabel( entry.x );
                        labels.add( JsonPrimitive.of( label ) );
                    }
                    int index = periodIndex * headers.size() + headerIndex;
                    addData( data, entry, index );
                }
            }
        }
        setColor( root );
        return root;
    }

    private void addData( JsonArray data, Data entry, int index ) {
        JsonPrimitive value = JsonPrimitive.of( entry.y.get( index ) );
        data.add( value );
    }

    /**
     * Colors are chosen from each label's text, so equal labels share a color, and every dataset
     * gets the same sequence.
     */
    static void setColor( JsonObject root ) {
        JsonArray datasets = root.get( JsonArray.class, "datasets" );
        JsonArray labels = root.get( JsonArray.class, "labels" );
        for (var value : datasets ) {
            JsonObject dataset = (JsonObject) value;
            var colors = new JsonArray();
            dataset.put( JB.entry( "backgroundColor", colors ) );
            for ( var label : labels ) {
                Color color = Colors.color( label.toString() );
                colors.add( JB.value( color ) );
            }
        }
    }


}
