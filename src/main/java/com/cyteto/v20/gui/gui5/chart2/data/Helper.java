/*
 * Shared building blocks of the data producers for one chart: the row visibility test, label
 * joining, and the empty root and dataset objects they fill. The root always starts with empty
 * labels and datasets arrays. The periodic root adds the deduplicated periods and y headers, whose
 * sizes the producers use to index the period-major y values.
 */
package com.cyteto.v20.gui.gui5.chart2.data;

import com.cyteto.v20.gui.gui5.chart2.Chart;
import com.cyteto.v20.gui.gui5.chart2.Data;
import com.cyteto.v20.json.JsonBuilder;
import com.cyteto.v20.json.JsonObject;

public final class Helper {

    private static final JsonBuilder JB = JsonBuilder.getInstance();

    private final Chart chart;

    public Helper( Chart chart ) {
        this.chart = chart;
    }

    /**
     * A row is hidden only when the active set is non-empty and the row has a ref that is not in
     * it; rows without a ref always show.
     */
    boolean isHidden( Data entry ) {
        var active = chart.getActive();
        if ( !active.isEmpty() && entry.ref != null ) {
            return !active.contains( entry.ref );
        } else {
            return false;
        }
    }

    public static <T> String createLabel( Iterable< T > iterable ) {
        return createLabel( iterable, " " );
    }

    /**
     * Joins the elements' string forms, placing the separator only between them; e.g. [A, B] with
     * ", " gives "A, B", and an empty iterable gives "".
     */
    public static <T> String createLabel( Iterable< T > iterable, String s ) {
        StringBuilder label = new StringBuilder();
        for ( T entry : iterable ) {
            if ( label.length() > 0 ) {
                label.append( s );
            }
            label.append( entry );
        }
        return label.toString();
    }

    JsonObject createRootData() {
        return JB.object(
                JB.entry( "labels", JB.array() ),
                JB.entry( "datasets", JB.array() )
        );
    }

    JsonObject createPeriodicRootData() {
        JsonObject root = createRootData();
        // distinct() keeps first-seen order, so a period repeated once per y column collapses to
        // one entry; e.g. periods [Q1, Q1, Q2, Q2] with y [Sales, Cost, Sales, Cost] give 2
        // periods and 2 headers.
        var periods = chart.getConfig().periods.stream().distinct().toArray( CharSequence[]::new );
        var headers = chart.getConfig().y.stream().distinct().toArray( CharSequence[]::new );
        root.put(
                JB.entry( "periods", JB.array( periods ) ),
                JB.entry( "headers", JB.array( headers ) )
        );
        return root;
    }

    JsonObject createDataset( CharSequence header ) {
        JsonObject dataset = createDataset();
        // Double quotes are removed from the dataset title.
        String replaced = header.toString().replaceAll( "\"", "" );
        dataset.put( JB.entry( "label", replaced ) );
        return dataset;
    }

    JsonObject createDataset() {
        JsonObject dataset = new JsonObject();
        dataset.put( JB.entry( "data", JB.array() ) );
        var fill = chart.getConfig().type.isFill();
        dataset.put( JB.entry( "fill", fill ) );
        return dataset;
    }

}
