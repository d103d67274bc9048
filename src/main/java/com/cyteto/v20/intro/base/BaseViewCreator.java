package com.cyteto.v20.intro.base;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.ViewAction;
import com.cyteto.v20.gui.gui5.intro.IntroView;
import com.cyteto.v20.gui.gui5.intro.Tab;
import com.cyteto.v20.intro.templates.IntroTemplates;
import com.cyteto.v20.locale.Loc;

import java.util.List;

/**
 * Fills the intro view with the portal tabs of the intro template {@link IntroView#TEMPLATE}: per
 * tab its caption, followed by the refs of the portlets on it.
 */
public class BaseViewCreator extends ViewAction {

	@Override
	public void perform() throws Exception {
		view.setCaption( Loc.name( "Intro" ) );
		Geometry geometry = new Geometry();
		if ( !IntroTemplates.templateExists( application, IntroView.TEMPLATE, true ) ) {
			return;
		}
		List<Tab> tabs = IntroTemplates.loadNew( application, IntroView.TEMPLATE );
		for ( Tab tab : tabs ) {
			view.addLabel( geometry, tab.caption == null ? "" : tab.caption );
			geometry = geometry.next();
			for ( String ref : tab.refs ) {
				view.addLabel( geometry, ref );
				geometry = geometry.next();
			}
		}
	}

}
