/*
 * Timeline action that asks the application to run a configuration-reload script action. It places
 * itself in the admin area and uses a fixed menu caption. Its access check returns true.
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
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.Map;

public class ReloadConfigs implements TimelinePerformAction {

	public final static Gui5Ref NAME = new Gui5Ref( "reloadConfigs" );

	/**
	 * Built once when the class loads and shared by every caption request, because it does not
	 * depend on the action string.
	 */
	private final static LocalizeableObject CAPTION = Loc.menu( "ReloadServerConfiguration" );
	
	
	@Override
	public void perform( Gui5Application application, Map<String,Value> params, Reply reply ) {
		try {
			// The action is addressed by a script class reference string. The reply is never
			// written to, so the caller gets neither a result nor a problem back.
			application.performAction( "bshclass:Action_ReloadConfigs.java" );
		}
		catch( Exception ex ) {
			// errors are ignored
		}
	}


	@Override
	public String getIcon( ActionString actionString ) {
		return "fff_arraow_refresh";
	}

	
	@Override
	public Gui5Ref getName() {
		return NAME;
	}


	@Override
	public LocalizeableObject getCaption( Application application, ActionString actionString ) {
		return CAPTION;
	}


	@Override
	public Area getArea( Areas areas, ActionString actionString ) {
		return Areas.getAdminArea();
	}

	
	@Override
	public boolean getAccess( Application application, Gui5Ref ref, DocumentLink link ) {
		return true;
	}
	
}
