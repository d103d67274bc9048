/*
 * Timeline action that opens a ChartView under the view's ref and icon, captioned "Chart", with no
 * area and access granted to everyone.
 */
package com.cyteto.v20.report.chart.gui5;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

public class ChartViewAction implements TimelineViewAction {
	
	

	@Override
	public Gui5Ref getName() {
		return ChartView.REF;
	}


	@Override
	public String getIcon( ActionString as ) {
		return ChartView.ICON;
	}


	@Override
	public LocalizeableObject getCaption(
		Application application,
		ActionString as ) {

		return Loc.name( "Chart" );
	}


	@Override
	public Area getArea(
		Areas areas,
		ActionString as ) {

		return null;
	}


	@Override
	public boolean getAccess(
		Application application,
		Gui5Ref name,
		DocumentLink instance ) {

		return true;
	}


	/**
	 * When the ref has an instance, that document is loaded and wrapped by the document
	 * constructor. If there is no instance, or loading or construction throws, the ref-based
	 * constructor is used, which reads the chart type from the instance.
	 */
	@Override
	public Gui5EnabledView createView(
		Gui5Application application,
		Gui5Ref name ) {
		
		try {
			if( name.getInstance() != null ) {
				Document report = application.load( new DocumentLink( name.getInstance() ) );
				return new ChartView( application, report );
			} else {
				return new ChartView( application, name );
			}
		} catch( Exception ex ) {
			return new ChartView( application, name );
		}
	}
	
	
	

}
