/*
 * Builds data for bar, stacked bar, funnel and radar charts, and for line charts without periods,
 * with one color per dataset. linear() makes one dataset per y column holding one value per
 * visible row, labelled by the rows' x values. periodic() makes one dataset per row holding all
 * its y values, labelled by each header and period pair. LineProducer also uses setColor.
 */
package com.cyteto.v20.gui.gui5.chart2.data;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.chart2.Chart;
import com.cyteto.v20.gui.gui5.chart2.Colors;
import com.cyteto.v20.gui.gui5.chart2.Data;
import com.cyteto.v20.json.JsonArray;
import com.cyteto.v20.json.JsonBuilder;
import com.cyteto.v20.json.JsonObject;
import com.cyteto.v20.json.JsonPrimitive;
import com.cyteto.v20.json.JsonValue;

import java.awt.Color;

public class SurjectiveProducer implements Linear, Periodic {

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
                // Datasets are created as the first row with a value at that position arrives,
                // titled by the config header there; a later row with fewer y values leaves those
                // datasets shorter than labels.
                if ( y >= datasets.size() ) {
                    CharSequence header = chart.getConfig().y.get( y );
                    datasets.add( helper.createDataset( header ) );
                }
                addData( datasets, entry, y );
            }
        }
        setColor( datasets );
        return root;
    }

    @Override
    public JsonObject periodic( Chart chart ) {
        Helper helper = new Helper( chart );
        JsonBuilder jb = JsonBuilder.getInstance();

        JsonObject root = helper.createPeriodicRootData();
        JsonArray datasets = root.get( JsonArray.class, "datasets" );

        // Each row's y values are copied in stored order, which is period-major and matches the
        // label order built below.
        for ( var entry : chart.getData() ) {
            String label = Helper.createLabel( entry.x );
            JsonObject dataset = helper.createDataset( label );
            datasets.add( dataset );
            JsonArray data = dataset.get( JsonArray.class, "data" );
            for ( Value value : entry.y ) {
                data.add( jb.value( value ) );
            }
        }

        JsonArray labels = root.get( JsonArray.class, "labels" );
        JsonArray headers = root.get( JsonArray.class, "headers" );
        JsonArray periods = root.get( JsonArray.class, "periods" );

        // Labels run with period as the outer loop and header as the inner one; e.g. periods [Q1,
        // Q2] and headers [Sales, Cost] give Sales Q1, Cost Q1, Sales Q2, Cost Q2.
        for ( JsonValue period : periods ) {
            for ( JsonValue header : headers ) {
                String label = header + " " + period;
                label = label.replaceAll( "\"", "" );
                labels.add( JsonPrimitive.of( label ) );
            }
        }
        setColor( datasets );
        return root;
    }


    /**
     * Appends the row's value at index to the dataset at the same index, since linear() keeps one
     * dataset per y column.
     */
    private void addData( JsonArray datasets, Data entry, int index ) {
        JsonObject dataset = datasets.get( JsonObject.class, index );
        JsonPrimitive value = JsonPrimitive.of( entry.y.get( index ) );
        dataset.get( JsonArray.class, "data" ).add( value );
    }

    /**
     * Each dataset takes one color, chosen from the string form of its label and used for both
     * border and background, so equal labels share a color.
     */
    static void setColor( JsonArray datasets ) {
        JsonBuilder jb = JsonBuilder.getInstance();
        for (var value : datasets ) {
            JsonObject dataset = (JsonObject) value;
            JsonValue label = dataset.get( "label" );
            Color color = Colors.color( label.toString() );
            dataset.put( jb.entry( "borderColor", jb.value( color ) ) );
            dataset.put( jb.entry( "backgroundColor", jb.value( color ) ) );
        }
    }
}
