package com.cyteto.v20.gui.gui5.timelineaction;

import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;

/**
 * A timeline action that opens a view for its ref.
 */
public interface TimelineViewAction extends TimelineAction {

	/**
	 * Creates the view for the given ref, or null when none can be shown.
	 */
	public Gui5EnabledView createView( Gui5Application application, Gui5Ref ref );

}
