/*
 * Timeline action for portal views: it builds an ExtPortalView from the ref's instance id and
 * supplies the fixed icon and a caption made of "Portal-View" and the entry's title. It has no
 * area, and access is granted for every ref, because the license check runs in the view's
 * constructor.
 */
package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtPortal;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

public class ExtPortalViewStarter implements TimelineViewAction {

	private static final Gui5Ref REF = new Gui5Ref( ExtPortalView.REF );

	@Override
	public Gui5EnabledView createView( Gui5Application application, Gui5Ref ref ) {
		return new ExtPortalView( application, ref.getInstance() );
	}

	@Override
	public Gui5Ref getName() {
		return REF;
	}

	@Override
	public String getIcon( ActionString actionString ) {
		return ExtPortalView.ICON;
	}

	@Override
	public LocalizeableObject getCaption(Application application, ActionString actionString ) {
		LocalizedString caption = Loc.name( "Portal-View" );
		// The title is appended only when the portal entry defines one.
		String title = ExtPortal.getInstance(application).getTitle( actionString.getRef().getInstance() );
		if (title != null) {
			caption.append(title);
		}
		return caption;
	}

	@Override
	public Area getArea( Areas areas, ActionString actionString ) {
		// Portal views belong to no area.
		return null;
	}

	@Override
	public boolean getAccess( Application application, Gui5Ref ref, DocumentLink documentLink ) {
		// Always grants access here; a missing license surfaces when ExtPortalView is created.
		return true;
	}

}
