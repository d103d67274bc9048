package com.cyteto.v20.gui;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.Scroller;
import com.cyteto.v20.util.tree.TreeNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base of menu entries that keep their children, caption, images and state in fields. An entry
 * with an action performs it when clicked.
 */
public abstract class AbstractMenuEntry implements MenuEntry {

	/**
	 * Back reference to the application, perhaps null until set.
	 */
	protected Application application;

	private String name;

	private MenuEntry parent;

	private final List<MenuEntry> children = new ArrayList<MenuEntry>();

	private LocalizeableObject caption;

	private Action action;

	private String image;

	private String disabledImage;

	private boolean visible = true;

	private boolean enabled = true;

	private boolean selectable = false;

	private boolean selected = false;

	private boolean expandable = false;

	private boolean expanded = false;

	private boolean bold = false;

	public AbstractMenuEntry(MenuEntry parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	public AbstractMenuEntry(MenuEntry parent, Application application, String name) {
		this(parent, name);
		this.application = application;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	/**
	 * Brings lazily loaded children or changing state up to date. Called before the children are
	 * read; entries that load their children later override it.
	 */
	public void checkUpToDate() {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public MenuEntry getParent() {
		return parent;
	}

	@Override
	public void setParent(MenuEntry parent) {
		this.parent = parent;
	}

	@Override
	public LocalizeableObject getCaption() {
		return caption;
	}

	public void setCaption(LocalizeableObject caption) {
		this.caption = caption;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	@Override
	public boolean hasAction() {
		return action != null;
	}

	/**
	 * Performs the action. Failures are shown to the user and not passed on.
	 */
	@Override
	public void click() {
		if (action != null && application != null) {
			try {
				application.performAction(action);
			} catch (Exception ex) {
				application.show(ex);
			}
		}
	}

	@Override
	public boolean getVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	@Override
	public String getDisabledImage() {
		return disabledImage;
	}

	public void setDisabledImage(String disabledImage) {
		this.disabledImage = disabledImage;
	}

	/**
	 * The image of the secondary action; entries without one have none.
	 */
	@Override
	public String getSecondaryImage() {
		return null;
	}

	@Override
	public boolean getSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	@Override
	public boolean getSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean getExpandable() {
		return expandable;
	}

	public void setExpandable(boolean expandable) {
		this.expandable = expandable;
	}

	@Override
	public boolean getExpanded() {
		return expanded;
	}

	@Override
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	public boolean getBold() {
		return bold;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	/**
	 * Entries are rendered the standard way unless a subclass says otherwise.
	 */
	@Override
	public MenuEntryRenderer getRenderer() {
		return null;
	}

	/**
	 * The children are shown without a scroller.
	 */
	@Override
	public Scroller getScroller() {
		return null;
	}

	/**
	 * Iterates the children, after {@link #checkUpToDate()} had the chance to load them.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public Iterator iterator() {
		checkUpToDate();
		return children.iterator();
	}

	@Override
	public int size() {
		checkUpToDate();
		return children.size();
	}

	/**
	 * Appends a child entry. Only menu entries are accepted.
	 */
	@Override
	public void add(TreeNode node) {
		children.add((MenuEntry) node);
	}

	/**
	 * Removes all children.
	 */
	public void clear() {
		children.clear();
	}

	@Override
	public boolean isLeaf() {
		return size() == 0;
	}

	@Override
	public TreeNode find(String name) {
		checkUpToDate();
		for (MenuEntry child : children) {
			if (name == null ? child.getName() == null : name.equals(child.getName())) {
				return child;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}
}
