/*
 * Builds line-chart data with periods: each visible row yields one dataset per distinct y header,
 * whose points run over the periods, and the distinct periods become the labels. Colors are set
 * from the dataset labels once all datasets exist.
 */
package com.cyteto.v20.gui.gui5.chart2.data;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.chart2.Chart;
import com.cyteto.v20.json.JsonArray;
import com.cyteto.v20.json.JsonBuilder;
import com.cyteto.v20.json.JsonObject;

public class LineProducer implements Periodic {

    @Override
    public JsonObject periodic( Chart chart ) {
        Helper helper = new Helper( chart );
        JsonBuilder jb = JsonBuilder.getInstance();

        JsonObject root = helper.createPeriodicRootData();
        JsonArray datasets = root.get( JsonArray.class, "datasets" );
        JsonArray headers = root.get( JsonArray.class, "headers" );
        JsonArray periods = root.get( JsonArray.class, "periods" );

        for ( var entry : chart.getData() ) {
            if ( helper.isHidden( entry ) ) {
                continue;
            }
            for ( int header = 0; header < headers.size(); header++ ) {
                // The title is the row label plus the header, e.g. row x [North] with header Sales
                // gives "North Sales"; an empty row label leaves just the header.
                String label = Helper.createLabel( entry.x );
                if ( !label.isEmpty() ) {
                    label += " ";
                }
                label += headers.get( header );
                JsonObject dataset = helper.createDataset( label );
                datasets.add( dataset );
                JsonArray datasetData = dataset.get( JsonArray.class, "data" );
                for ( int period = 0; period < periods.size(); period++ ) {
                    // y is stored period-major: with 3 headers, period 2 and header 1 read index
                    // 7.
                    int index = period * headers.size() + header;
                    Value value = entry.y.get( index );
                    datasetData.add( jb.value( value ) );
                }
            }
        }
        root.get( JsonArray.class, "labels" ).addAll( periods );
        SurjectiveProducer.setColor( datasets );
        return root;
    }
}
