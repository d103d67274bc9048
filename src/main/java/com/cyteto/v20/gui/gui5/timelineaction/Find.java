/*
 * Timeline action that opens search by handing its parameters on to the search view. It has no
 * area of its own, and its caption is the localized name of its ref's entity. Its access check
 * returns true.
 */
package com.cyteto.v20.gui.gui5.timelineaction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.SearchView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.Map;

public class Find implements TimelinePerformAction {

	public final static Gui5Ref NAME = new Gui5Ref( "Find" );
	
	
	@Override
	public void perform( Gui5Application application, Map<String,Value> params, Reply reply ) {
		// The view is looked up by SearchView.REF with the flag set. The params the timeline
		// supplied are passed on unchanged, under this action's entity name. Any exception raised
		// here becomes a problem on the reply instead of propagating.
		try {
			Gui5EnabledView searchView = application.getView( SearchView.REF, true );
			searchView.performAction( application, NAME.getEntity(), null, null, params, reply );
		}
		catch( Exception ex ) {
			reply.addProblem( new Problem( ex, null, application ) );
		}
	}


	@Override
	public String getIcon( ActionString action ) {
		return "fff_zoom";
	}

	
	@Override
	public Gui5Ref getName() {
		return NAME;
	}


	@Override
	public LocalizeableObject getCaption( Application application, ActionString actionString ) {
		return Loc.name( NAME.getEntity() );
	}


	@Override
	public Area getArea( Areas areas, ActionString actionString ) {
		return null;
	}

	
	@Override
	public boolean getAccess( Application application, Gui5Ref ref, DocumentLink link ) {
		return true;
	}
	
}
