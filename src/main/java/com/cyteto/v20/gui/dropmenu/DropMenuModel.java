package com.cyteto.v20.gui.dropmenu;

import com.cyteto.v20.gui.browse.Browseable;

import java.util.Collection;

/**
 * A drop menu: a browseable whose entries are shown when it is opened. Entries that belong to a
 * group are shown in a sub menu of that group.
 */
public interface DropMenuModel extends Browseable {

	/**
	 * Appends an entry to the menu.
	 */
	void addChild( Browseable child );

	/**
	 * The entries of the first level: the entries without a group, and one sub menu per group,
	 * in the order they were first added.
	 */
	Collection<Browseable> getTopChildren();

	/**
	 * The entries below the given top entry; empty for entries that are no sub menu.
	 */
	Collection<Browseable> getChildrenOf( Browseable entry );

}
