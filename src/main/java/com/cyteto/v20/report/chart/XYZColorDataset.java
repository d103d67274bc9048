package com.cyteto.v20.report.chart;

import java.awt.Color;

import org.jfree.data.XYZDataset;

/**
 * An XYZ dataset whose series can have a colour of their own.
 */
public interface XYZColorDataset extends XYZDataset {

    /**
     * The colour of the series, or null to let the chart choose one.
     */
    Color getSeriesColor( int seriesIndex );

}
