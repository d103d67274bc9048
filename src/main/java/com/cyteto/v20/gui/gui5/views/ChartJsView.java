/*
 * Client-side chart view whose JSON is whatever object callers have placed in jsonRoot. It has a
 * fixed caption, icon and script class, and it is marked as not recreatable.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.JsonProducer;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.json.JsonObject;

public class ChartJsView extends Gui5JavascriptView implements JsonProducer {

	private final static Gui5Ref REF = new Gui5Ref( "ChartJsView" );
	private final static String JAVASCRIPT_CLASS = "bsm.view.ChartJsView";
	
	
	public JsonObject jsonRoot;
	
	
	public ChartJsView( Application application ) {
		super( application, REF );
		
		setCaption( "Dashboard" );
		setIcon( GUI5.iconUrl( "fff_chart_curve", false ) );
		setType( "chartJsView" );
		setJavascriptBaseClass( JAVASCRIPT_CLASS );
		setRecreatable( false );
	}
	
	
	@Override
	public JsonObject json() {
		// While jsonRoot is unset, a fresh empty object is returned, so callers never receive
		// null.
		JsonObject result = jsonRoot;
		
		if( result == null ) {
			result = new JsonObject();
		}
		
		return result;
	}

}
