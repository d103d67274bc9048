package com.cyteto.v20.chart;

/**
 * Constants shared by charts, chart reports and report definitions.
 */
public interface ChartConstants {

}
