package com.cyteto.v20.gui;

import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.Scroller;
import com.cyteto.v20.util.tree.TreeNode;

import java.util.Iterator;

/**
 * An entry of a menu tree (side menu, toolbar, context menu). The children of an entry are menu
 * entries again; they may be loaded lazily, see {@link #getChildrenResolved()}.
 */
public interface MenuEntry extends TreeNode {

	/**
	 * True if the option is visible.
	 */
	boolean getVisible();

	/**
	 * True if the option is enabled.
	 */
	boolean getEnabled();

	LocalizeableObject getCaption();

	/**
	 * The name of an image, perhaps null.
	 */
	String getImage();

	/**
	 * Image in disabled state, perhaps null.
	 */
	String getDisabledImage();

	/**
	 * True if the children may be iterated without loading them first.
	 */
	boolean getChildrenResolved();

	/**
	 * True if {@link #click()} performs something.
	 */
	boolean hasAction();

	/**
	 * Performs the action of this entry.
	 */
	void click();

	boolean getSelectable();

	boolean getSelected();

	void setSelected(boolean selected);

	boolean getExpanded();

	void setExpanded(boolean expanded);

	/**
	 * Returns menu entry renderer. Some menu entries do not have their own presence (e.g. when
	 * they only provide a label). The renderable aspects of a menu entry are called a
	 * MenuEntryRenderer then. Null for entries that are rendered the standard way.
	 */
	MenuEntryRenderer getRenderer();

	/**
	 * Scroller for long lists of children, perhaps null.
	 */
	Scroller getScroller();

	boolean getExpandable();

	boolean getBold();

	String getSecondaryImage();

	MenuEntry getParent();

	void setParent(MenuEntry parent);

	boolean hasSecondaryAction();

	void clickSecondary();

	String getName();

	/**
	 * Iterates the child entries (perhaps null when there are none).
	 */
	@SuppressWarnings("rawtypes")
	Iterator iterator();

	int size();

	void add(TreeNode node);

	boolean isLeaf();

	/**
	 * The direct child with the given name, or null.
	 */
	TreeNode find(String name);

}
