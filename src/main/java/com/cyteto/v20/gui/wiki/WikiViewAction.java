/*
 * Registers wiki views for timeline actions under WikiView.REF, with an icon, a caption and view
 * creation. Captions and views are derived from the ref instance string "page" or "page:link".
 */
package com.cyteto.v20.gui.wiki;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.timelineaction.TimelineViewAction;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.StringUtils;

public class WikiViewAction implements TimelineViewAction {

	@Override
	public Gui5Ref getName() {
		return WikiView.REF;
	}

	@Override
	public String getIcon( ActionString actionName ) {
		return "fff_text_dropcaps";
	}

	/**
	 * For instance "Help:L" the caption is "Help" followed by the caption of document link "L"; if
	 * that lookup fails, only the page name is kept.
	 */
	@Override
	public LocalizeableObject getCaption( Application application, ActionString actionName ) {
		String page = actionName.getRef().getInstance();
		if ( page.indexOf( ":" ) != -1 ) {
			String link = StringUtils.afterFirst( page, ":" );
			page = StringUtils.beforeFirst( page, ":" );
			try {
				page = page + " " + application.getCaption( new DocumentLink( link ) );
			} catch ( Exception e ) {
			}
		}
		return Loc.name( "Wiki" ).append( page );
	}

	@Override
	public Area getArea( Areas areas, ActionString actionName ) {
		return null;
	}

	@Override
	public boolean getAccess( Application application, Gui5Ref ref, DocumentLink documentLink ) {
		return true;
	}

	@Override
	public Gui5EnabledView createView( Gui5Application application, Gui5Ref ref ) {
		// The bare base ref opens the "index" page without a context; instance refs go through the
		// colon-splitting create.
		if ( ref.equals( WikiView.REF ) ) {
			return WikiView.create( application, "index", null );
		} else {
			return WikiView.create( application, ref.getInstance() );
		}
	}

}
