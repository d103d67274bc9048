/*
 * Lists the chart kinds a report can name and maps each one to the gui5 chart Type.
 */
package com.cyteto.v20.report.chart.gui5;

import com.cyteto.v20.gui.gui5.chart2.Type;

public enum ChartType {

	Line,
	Bar,
	StackedBar,
	Radar,
	Bubble,
	Pie,
	Doughnut,
	
	;
	
	
	public Type toChartType() {
		switch( this ) {
		case Bar: return Type.BAR;
		case StackedBar: return Type.STACKED_BAR;
		case Radar: return Type.RADAR;
		case Bubble: return Type.BUBBLE;
		case Pie: return Type.PIE;
		case Doughnut: return Type.DOUGHNUT;
		default: return Type.LINE;
		}
	}


	/**
	 * Only null yields null; valueOf throws IllegalArgumentException for any name that is not a
	 * constant.
	 */
	public static Type toChartType( String name ) {
		if( name == null ) {
			return null;
		}
		return valueOf( name ).toChartType();
	}

}
