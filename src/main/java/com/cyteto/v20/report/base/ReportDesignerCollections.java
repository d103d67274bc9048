package com.cyteto.v20.report.base;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;

/**
 * The server collections the report designer offers in its column table: the aggregate functions
 * and the chart roles.
 */
public class ReportDesignerCollections implements ServerComponent {

    private final ReportDesignerAggregations aggregations;

    private final ReportDesignerChartData chartData;


    public ReportDesignerCollections( ReportDesignerAggregations aggregations, ReportDesignerChartData chartData ) {
        this.aggregations = aggregations;
        this.chartData = chartData;
    }


    /**
     * The instance of the server container.
     */
    public static ReportDesignerCollections getInstance() {
        return Server.getServer().getComponentOfType( ReportDesignerCollections.class );
    }


    public ReportDesignerAggregations aggregations() {
        return aggregations;
    }


    public ReportDesignerChartData chartData() {
        return chartData;
    }

}
