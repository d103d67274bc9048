/*
 * Wraps a list of chart rows and a chart configuration as a JSON view component, and serializes
 * them into one object that holds the name, the chart data and a config block of type flags.
 * Chart.of copies the list and the Config, so later additions to or removals from the caller's
 * list, and edits to the caller's Config, do not reach the chart. json() calls createData(), which
 * picks a Linear producer when no periods are configured and a Periodic one otherwise; both come
 * from the Type and read rows, config and the active set back through the getters.
 */
package com.cyteto.v20.gui.gui5.chart2;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.JsonProducer;
import com.cyteto.v20.gui.ViewComponentType;
import com.cyteto.v20.gui.gui5.chart2.data.Helper;
import com.cyteto.v20.gui.gui5.chart2.data.Linear;
import com.cyteto.v20.gui.gui5.chart2.data.Periodic;
import com.cyteto.v20.gui.view.AbstractViewComponent;
import com.cyteto.v20.json.JsonBuilder;
import com.cyteto.v20.json.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Chart extends AbstractViewComponent implements JsonProducer {


    /**
     * Public and mutable default size; json() does not write either value into the output.
     */
    public Integer width = 350;
    public Integer height = 350;

    private final List<Data> data;

    /**
     * Refs of the rows the caller marks as selected; while non-empty, the producers skip rows
     * whose ref is not in it (see Helper.isHidden).
     */
    private final HashSet<Value> active = new HashSet<>();
    private final Config config;

    /**
     * Keeps the given list and config as they are; callers go through of(), which copies them
     * first.
     */
    private Chart( List<Data> data, Config config ) {
        super( ViewComponentType.JSON, null, null );
        this.data = data;
        this.config = config;
    }

    public static Chart of( List<Data> data, Config config ) {
        return new Chart( new ArrayList<>( data ), new Config( config ) );
    }

    @Override
    public JsonObject json() {
        JsonBuilder jb = JsonBuilder.getInstance();
        Type type = config.type;
        JsonObject root = jb.object(
                jb.entry( "name", getName() ),
                jb.entry( "xtype", "CHART" ),
                jb.entry( "data", createData() ),
                jb.entry( "config", jb.object(
                        jb.entry( "hasAxes", type.hasAxes() ),
                        jb.entry( "isFlat", type.isBijective() ),
                        jb.entry( "isRadial", type.isRadial() ),
                        jb.entry( "isStacked", type.isStacked() ),
                        jb.entry( "type", type.getType() ),
                        jb.entry( "isContinuous", type.isContinuous() ),
                        jb.entry( "axes", jb.object() )
                ) )
        );

        // && binds tighter than ||, so axis titles are added when (no periods and exactly one y
        // column) or the type forces them; e.g. x headers [Region, Year] give the x title "Region,
        // Year".
        if ( config.periods.isEmpty() && config.y.size() == 1 || config.type.labelAxes() ) {


            String x = Helper.createLabel( config.x, ", " );
            String y = Helper.createLabel( config.y, ", " );

            // The axes object was put empty into config above; it is fetched back here and filled
            // in place.
            JsonObject axes = root.get( JsonObject.class, "config" )
                    .get( JsonObject.class, "axes" );

            axes.put( jb.entry( "x", x ) );
            axes.put( jb.entry( "y", y ) );
        }

        return root;
    }

    public JsonObject createData() {
        // With no rows the data entry is an empty object and no producer runs.
        if ( data.isEmpty() ) {
            return new JsonObject();
        }
        JsonObject root;
        if ( config.periods.isEmpty() ) {
            Linear periodic = config.type.linear();
            root = periodic.linear( this );
        } else {
            Periodic periodic = config.type.periodic();
            root = periodic.periodic( this );
        }
        return root;
    }

    /**
     * Returns the live set, not a copy, so adding to it changes which rows the next json() call
     * shows.
     */
    public Set< Value > getActive() {
        return active;
    }

    public List< Data > getData() {
        return data;
    }

    public Config getConfig() {
        return config;
    }
}
