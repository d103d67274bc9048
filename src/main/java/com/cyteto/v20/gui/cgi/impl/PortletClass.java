package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.v20.locale.LocalizeableObject;

/**
 * A kind of portlet that can be placed on a portal: its id, the name shown to the user and its
 * icon (the icon name without size suffix, e.g. "chart").
 */
public class PortletClass {

	private final String id;
	private final LocalizeableObject displayName;
	private final String icon;

	public PortletClass( String id, LocalizeableObject displayName, String icon ) {
		this.id = id;
		this.displayName = displayName;
		this.icon = icon;
	}

	public String getId() {
		return id;
	}

	public LocalizeableObject getDisplayName() {
		return displayName;
	}

	public String getIcon() {
		return icon;
	}

}
