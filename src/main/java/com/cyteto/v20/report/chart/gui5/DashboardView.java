/*
 * Builds the chart dashboard view for one report definition by copying the definition's display
 * settings into JavaScript properties of a JavaScript-backed view. Each setting is wrapped in a
 * Value before it is set. The color list comes from the definition when it has one, and otherwise
 * from the application's visual configuration.
 */
package com.cyteto.v20.report.chart.gui5;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Gui5JavascriptView;
import com.cyteto.v20.report.ReportDefinition;

public class DashboardView extends Gui5JavascriptView {


	/**
	 * Shared reference whose entity every instance reuses; each view gets its own reference that
	 * pairs this entity with its caption.
	 */
	public static Gui5Ref REF = new Gui5Ref( "DashboardView" );
	
	public final static String ICON = "chart";

	
	
	public DashboardView( Gui5Application p_application, String p_caption, String p_title, ReportDefinition p_definition ) {
		super( p_application, new Gui5Ref( REF.getEntity(), p_caption ) );
		
		setType( "dashboardjs" );
		setJavascriptBaseClass( "bsm.view.chartjs.Dashboard" );
		setCaption( p_caption );
		setIcon( ICON );
		
		setJavascriptProperty( "definitionName", new Value( p_definition.getName() ) );
		setJavascriptProperty( "showGrid", new Value( p_definition.getShowChartGrid() ) );
		setJavascriptProperty( "ignoreSumRows", new Value( p_definition.getIgnoreSumRows() ) );
		setJavascriptProperty( "showPrintButton", new Value( p_definition.getShowPrintButton() ) );
		setJavascriptProperty( "filterGroup", new Value( p_definition.getFilterGroup() ) );
		setJavascriptProperty( "filterActuator", new Value( p_definition.getFilterActuator() ) );
		
		// colors:
		ValueList colorCollection = p_definition.getColorCollection();		// first try: definition
		// A definition without its own colors falls back to the dashboard colors of the
		// application-wide VisualConfig.
		if ( colorCollection == null ) {
			VisualConfig config = VisualConfig.getInstance( p_application );
			colorCollection = config.getDashboardColors();
		}
		setJavascriptProperty( "colorCollection", new Value( colorCollection ) );
	}
}
