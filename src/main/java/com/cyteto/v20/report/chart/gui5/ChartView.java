/*
 * Shows a chart drawn by the browser-side chartjs class, keeping its type, config and data as
 * document fields. The ref-based constructor adds the Id, Type, Config and Data fields and takes
 * the chart type from the ref's instance. For Line and Radar it also fills in sample labels and
 * random values. The BeforeShow property names an action event whose handler, beforeShow, reloads
 * every field value for the view's ref.
 */
package com.cyteto.v20.report.chart.gui5;

import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewEvent;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Gui5JavascriptView;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ChartView extends Gui5JavascriptView {
	
	
	/**
	 * Shared with ChartViewAction.getName; both constructors build their refs from this entity.
	 */
	public static Gui5Ref REF = new Gui5Ref( "ChartView" );
	
	public static final String ICON = "chart";
	
	
	public ChartView(
		Gui5Application application,
		Document chart ) {

		// Unlike the ref-based constructor, this one adds no fields, listener, type or sample
		// data.
		super( application, new Gui5Ref( REF.getEntity(), chart ) );
		
		this.setType( "chartjs" );
		this.setJavascriptBaseClass( "bsm.view.chartjs.Chart" );
		this.setIcon( ICON );
	}
	
	
	public ChartView(
		Gui5Application application,
		Gui5Ref ref ) {
		
		super( application, ref );
		
		this.setType( "chartjs" );
		this.setJavascriptBaseClass( "bsm.view.chartjs.Chart" );
		this.setIcon( ICON );
		
		setActionListener( new ActionListenerHelper( this ) );
		
		final Document document = getDocument();
		
		// Routes BeforeShow to an action event named after it; beforeShow below has the matching
		// (ActionEvent, View) signature.
		document.setProperty( ViewEvent.BeforeShow.toString(), "actionEvent:" + ViewEvent.BeforeShow );
		
		document.addValue( "Id", (byte) 0, true );
		document.addValue( "Type", (byte) 0 ); // chart type
		document.addValue( "Config", (byte) 0 ); // json string of chart config
		document.addValue( "Data", (byte) 0 ); // json string of chart data
		
		
		ChartType type = ChartType.Line;
		
		try {
			// The instance must exactly match a constant name such as "Radar"; a null or unknown
			// instance throws, the exception is ignored, and the type stays Line.
			type = ChartType.valueOf( ref.getInstance() );
		} catch( Exception ignore ) { }
		
		setFieldValue( "Type", new Value( type ) );
		
		
		// Only Line and Radar get a preset config and data; every other type leaves Config and
		// Data unset.
		if( type == ChartType.Line ) {
			
			ChartConfig config = new ChartConfig();
			setFieldValue( "Config", new Value( config.toString() ) );
			
			List<String> labels = new ArrayList<>();
			
			// Ten labels "x0" to "x9" and one dataset of ten random integers from 0 to 99.
			int size = 10;
			for( int i = 0; i < size; i++ ) {
				labels.add( "x" + i );
			}
			
			List<ChartDataset> datasets = new ArrayList<>();
			
			{
				List<Object> values = new ArrayList<>();
				Random r = new Random();
				for( int i = 0; i < size; i++ ) {
					values.add( r.nextInt( 100 ) );
				}
				ChartDataset dataset = new ChartDataset( values );
				datasets.add( dataset );
			}
			
			ChartData data = new ChartData( labels, datasets );
			setFieldValue( "Data", new Value( data.toString() ) );
			
		} else if( type == ChartType.Radar ) {
			
			ChartConfig config = new ChartConfig();
			setFieldValue( "Config", new Value( config.toString() ) );
			
			List<String> labels = new ArrayList<>();
			
			int size = 10;
			for( int i = 0; i < size; i++ ) {
				labels.add( "x" + i );
			}
			
			List<ChartDataset> datasets = new ArrayList<>();
			
			{
				List<Object> values = new ArrayList<>();
				Random r = new Random();
				for( int i = 0; i < size; i++ ) {
					values.add( r.nextInt( 100 ) );
				}
				ChartDataset dataset = new ChartDataset( values );
				datasets.add( dataset );
			}
			
			ChartData data = new ChartData( labels, datasets );
			setFieldValue( "Data", new Value( data.toString() ) );
			
		}
	}

	
	public void beforeShow( ActionEvent event, View view ) throws Exception {
		updateView( (Gui5Application)application );
	}
	
	/**
	 * Requests the values of every field of this view for its ref within the current transaction;
	 * a JSONException is only logged.
	 */
	private void updateView( Gui5Application application ) {
		
		List<String> fields = new ArrayList<>();
		
		for( String field : getFieldNames() ) {
			fields.add( field );
		}
		
		try {
			getValues( application, getRef(), fields, application.getCurrentTransaction() );
		} catch( JSONException ex ) {
			application.log( "could not update chart view" );
		}
	}
	
	
}
