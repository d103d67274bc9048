/*
 * Holds the chart type, which defaults to BAR, and the column headers that feed each role: x for
 * labels, y for values, z for a third series, and periods for interval columns. of() builds one
 * from a report definition by walking its visible columns in order, so each list follows column
 * order. The copy constructor carries over the type and the x, y and periods lists.
 */
package com.cyteto.v20.gui.gui5.chart2;

import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.chart.gui5.DashboardReport;
import com.cyteto.v20.report.definition.IntervalColumn;

import java.util.ArrayList;
import java.util.List;

public final class Config {

    public Type type = Type.BAR;
    public final List< String > x = new ArrayList<>();
    public final List< String > y = new ArrayList<>();
    public final List< String > z = new ArrayList<>();
    public final List< String > periods = new ArrayList<>();

    public Config() {
    }

    /**
     * Adds the source's entries into this instance's own lists, so later edits to one Config's
     * lists do not affect the other.
     */
    public Config( Config config ) {
        type = config.type;
        x.addAll( config.x );
        y.addAll( config.y );
        periods.addAll( config.periods );
    }

    public static Config of( DashboardReport report ) {
        Config config = new Config();

        ReportDefinition definition = report.getDefinition();
        for ( int i = 0; i < definition.size(); i++ ) {
            ReportColumn column = definition.get( i );
            if ( column.isVisible() ) {
                // A column goes to one role only, checked in the order index, data, z; a column
                // marked as both index and data lands in x alone.
                if ( column.getChartIndex() > 0
                        || column.getChartData() > 0
                        || column.getChartZData() > 0 ) {
                    String header = report.getColumnHeader( i, false );
                    // Newlines in a header become spaces, e.g. "Net\nSales" becomes "Net Sales",
                    // so labels stay on one line.
                    header = header.replaceAll( "\n", " " );
                    if ( column.getChartIndex() > 0 ) {
                        config.x.add( header );
                    } else if ( column.getChartData() > 0 ) {
                        config.y.add( header );
                    } else if ( column.getChartZData() > 0 ) {
                        config.z.add( header );
                    }
                }
                // Periods are collected apart from the roles above: each visible data column that
                // is an IntervalColumn adds its sub-caption without double quotes. The list gets
                // one entry per column, so a period repeats once per y column that shares it;
                // Helper removes the duplicates later.
                if ( definition.hasFigures() ) {
                    if ( column.getChartData() > 0 ) {
                        if ( column instanceof IntervalColumn ) {
                            String period = column.getSubCaption();
                            period = period.replaceAll( "\"", "" );
                            config.periods.add( period );
                        }
                    }
                }
            }
        }

        return config;
    }

}
