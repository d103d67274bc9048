package com.cyteto.v20.chart;

import com.cyteto.v20.document.Document;

/**
 * Maps a chart document to its chart action.
 */
public interface ChartMapping {
    
    /**
     * When registered for the chart's type, its result takes precedence over the chart's
     * ChartAction field.
     */
    public String getChartAction (Document chart);

}
