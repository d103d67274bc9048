package com.cyteto.v20.gui.browse;

import com.cyteto.v20.locale.LocalizeableObject;

import java.util.Collection;

/**
 * A node that can be browsed: shown with caption and icon, and opened to show its children.
 */
public interface Browseable {

	LocalizeableObject getCaption();

	/**
	 * The name of the icon, perhaps null.
	 */
	String getIcon();

	/**
	 * The children, empty for leaves.
	 */
	Collection<Browseable> getChildren();

}
