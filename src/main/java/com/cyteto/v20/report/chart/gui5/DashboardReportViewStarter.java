/*
 * Action that opens a view through its own createView, which returns null. All of its timeline
 * members return null, and getAccess returns false.
 */
package com.cyteto.v20.report.chart.gui5;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.LocalizeableObject;

public class DashboardReportViewStarter extends GeneralAction implements TimelineViewAction {
	

	@Override
	public void perform(
		Object parameter ) {
		
		// The application must be a Gui5Application; createView is called with a null ref, and its
		// result goes straight to application.show.
		View view = (View) createView( (Gui5Application) application, null );
		
		application.show( view );
	}

	
	@Override
	public Gui5EnabledView createView( Gui5Application application, Gui5Ref name ) {
		return null;
	}

	@Override
	public Gui5Ref getName() {
		return null;
	}

	@Override
	public String getIcon( ActionString as ) {
		return null;
	}

	@Override
	public LocalizeableObject getCaption( Application application, ActionString as ) {
		return null;
	}

	@Override
	public Area getArea( Areas areas, ActionString as ) {
		return null;
	}

	@Override
	public boolean getAccess( Application application, Gui5Ref name, DocumentLink instance ) {
		return false;
	}



}
