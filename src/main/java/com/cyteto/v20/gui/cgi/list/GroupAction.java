package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.locale.LocalizeableObject;

/**
 * An action on the selected rows of a list, which opens its result in a target view.
 */
public class GroupAction extends GridAction {

	private String targetView;

	public GroupAction( String name, String icon, LocalizeableObject caption, String actionCommand ) {
		super( name, icon, caption, actionCommand );
	}

	public String getTargetView() {
		return targetView;
	}

	public void setTargetView( String targetView ) {
		this.targetView = targetView;
	}

}
