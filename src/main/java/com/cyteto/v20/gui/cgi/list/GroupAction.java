package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizeableObject;

/**
 * An action on the selected rows of a list, which opens its result in a target view.
 */
public class GroupAction extends GridAction {

	private View targetView;

	public GroupAction( String name, String icon, LocalizeableObject caption, String actionCommand ) {
		super( name, icon, caption, actionCommand );
	}

	public View getTargetView() {
		return targetView;
	}

	public void setTargetView( View targetView ) {
		this.targetView = targetView;
	}

}
