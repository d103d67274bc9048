package com.cyteto.v20.gui.dropmenu;

import com.cyteto.v20.action.Action;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.Collection;
import java.util.Collections;

/**
 * Entry of an action menu: shows the caption and icon of its action and performs the action
 * when selected.
 */
public class ActionMenuEntry implements Browseable {

	private final String name;

	private final Action action;

	public ActionMenuEntry( String name, Action action ) {
		this.name = name;
		this.action = action;
	}

	public String getName() {
		return name;
	}

	public Action getAction() {
		return action;
	}

	@Override
	public LocalizeableObject getCaption() {
		return action.getCaption();
	}

	@Override
	public String getIcon() {
		return action.getIcon();
	}

	/**
	 * An action entry is a leaf.
	 */
	@Override
	public Collection<Browseable> getChildren() {
		return Collections.emptyList();
	}

}
