/*
 * Builds bubble-chart data: each visible row with at least one x, one y and one z value becomes
 * its own dataset holding a single point. The row's annotations, joined by spaces, serve as the
 * dataset label, the chart label and the color key.
 */
package com.cyteto.v20.gui.gui5.chart2.data;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.chart2.Chart;
import com.cyteto.v20.gui.gui5.chart2.Colors;
import com.cyteto.v20.json.JsonArray;
import com.cyteto.v20.json.JsonBuilder;
import com.cyteto.v20.json.JsonObject;

public class ScatterProducer implements Linear {

    private static final JsonBuilder JB = JsonBuilder.getInstance();


    public ScatterProducer() {
    }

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
            // Rows that lack any coordinate are skipped, and only the first value of each list is
            // used.
            if ( entry.x.isEmpty() || entry.y.isEmpty() || entry.z.isEmpty() ) {
                continue;
            }

            JsonObject dataset = JB.object();
            StringBuilder label = new StringBuilder();
            for ( Value annotation : entry.annotations ) {
                if ( label.length() > 0 ) {
                    label.append( " " );
                }
                label.append( annotation );
            }
            // The same label text also picks the color below, so bubbles with equal annotations
            // share a color.
            dataset.put( "label", JB.value( label ) );
            labels.add( JB.value( label ) );
            dataset.put( "backgroundColor", JB.value( Colors.color( label.toString() ) ) );

            JsonObject data = JB.object();
            data.put( JB.entry( "x", entry.x.get( 0 ) ) );
            data.put( JB.entry( "y", entry.y.get( 0 ) ) );
            // z supplies the point's r entry, the bubble radius.
            data.put( JB.entry( "r", entry.z.get( 0 ) ) );

            dataset.put( "data", JB.array( data ) );
            datasets.add( dataset );
        }

        return root;
    }
}
