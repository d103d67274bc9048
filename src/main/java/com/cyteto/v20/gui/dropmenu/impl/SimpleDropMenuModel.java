package com.cyteto.v20.gui.dropmenu.impl;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.documenttoolbar.ToolbarAction;
import com.cyteto.v20.gui.dropmenu.DropMenuModel;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Drop menu that keeps its entries in a list. Toolbar actions that name a group are shown in a
 * sub menu of that group; the sub menu takes the icon set with setGroupIcon.
 */
public class SimpleDropMenuModel implements DropMenuModel {

	private final String name;

	private final LocalizeableObject caption;

	private final String icon;

	private final String tooltip;

	private final String width;

	private final AccessControlKey accessControlKey;

	private final boolean dropDown;

	private final int columns;

	private final SelectedAction selectedAction;

	private final List<Browseable> children = new ArrayList<Browseable>();

	private final Map<String,String> groupIcons = new HashMap<String,String>();

	/**
	 * @param name the name the menu is found by, e.g. "actions"
	 * @param caption shown on the menu
	 * @param accessControlKey the key that grants the menu
	 * @param dropDown true to open the menu as drop down
	 * @param columns the number of columns of the opened menu
	 * @param selectedAction the entry selected last, or null
	 */
	public SimpleDropMenuModel( String name, LocalizeableObject caption, String icon, String tooltip,
			AccessControlKey accessControlKey, boolean dropDown, int columns, SelectedAction selectedAction ) {
		this( name, caption, icon, tooltip, null, accessControlKey, dropDown, columns, selectedAction );
	}

	/**
	 * @param width the css width of the opened menu, e.g. "250px"; null for the default
	 */
	public SimpleDropMenuModel( String name, LocalizeableObject caption, String icon, String tooltip, String width,
			AccessControlKey accessControlKey, boolean dropDown, int columns, SelectedAction selectedAction ) {
		this.name = name;
		this.caption = caption;
		this.icon = icon;
		this.tooltip = tooltip;
		this.width = width;
		this.accessControlKey = accessControlKey;
		this.dropDown = dropDown;
		this.columns = columns;
		this.selectedAction = selectedAction;
	}

	public String getName() {
		return name;
	}

	@Override
	public LocalizeableObject getCaption() {
		return caption;
	}

	@Override
	public String getIcon() {
		return icon;
	}

	public String getTooltip() {
		return tooltip;
	}

	public String getWidth() {
		return width;
	}

	public AccessControlKey getAccessControlKey() {
		return accessControlKey;
	}

	public boolean getDropDown() {
		return dropDown;
	}

	public int getColumns() {
		return columns;
	}

	public SelectedAction getSelectedAction() {
		return selectedAction;
	}

	@Override
	public void addChild( Browseable child ) {
		children.add( child );
	}

	/**
	 * All entries in the order they were added, groups not resolved.
	 */
	@Override
	public Collection<Browseable> getChildren() {
		return Collections.unmodifiableList( children );
	}

	/**
	 * Removes all entries; the group icons stay.
	 */
	public void clear() {
		children.clear();
	}

	public void setGroupIcon( String group, String icon ) {
		groupIcons.put( group, icon );
	}

	@Override
	public Collection<Browseable> getTopChildren() {
		Map<String,Group> groups = new LinkedHashMap<String,Group>();
		List<Browseable> result = new ArrayList<Browseable>();
		for ( Browseable child : children ) {
			String group = getGroup( child );
			if ( group == null ) {
				result.add( child );
			}
			else if ( !groups.containsKey( group ) ) {
				Group node = new Group( group, groupIcons.get( group ) );
				groups.put( group, node );
				result.add( node );
			}
		}
		return result;
	}

	@Override
	public Collection<Browseable> getChildrenOf( Browseable entry ) {
		List<Browseable> result = new ArrayList<Browseable>();
		if ( entry instanceof Group ) {
			String group = ((Group) entry).name;
			for ( Browseable child : children ) {
				if ( group.equals( getGroup( child ) ) ) {
					result.add( child );
				}
			}
		}
		else if ( entry instanceof DropMenuModel ) {
			result.addAll( entry.getChildren() );
		}
		return result;
	}

	private static String getGroup( Browseable child ) {
		return child instanceof ToolbarAction ? ((ToolbarAction) child).getGroup() : null;
	}

	/**
	 * Sub menu holding the entries of one group.
	 */
	private class Group implements Browseable {

		private final String name;

		private final String icon;

		Group( String name, String icon ) {
			this.name = name;
			this.icon = icon;
		}

		@Override
		public LocalizeableObject getCaption() {
			return Loc.menu( name );
		}

		@Override
		public String getIcon() {
			return icon;
		}

		@Override
		public Collection<Browseable> getChildren() {
			return getChildrenOf( this );
		}

	}

}
