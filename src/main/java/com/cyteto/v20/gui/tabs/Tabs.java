package com.cyteto.v20.gui.tabs;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.access.FieldCredentials;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.locale.Loc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The tabs of a view in the order of the layout's tab order, and the tab selected at the moment.
 * Components are installed on the selected tab. Tabs the user has no access to are left out.
 */
public class Tabs implements Iterable<Tab> {

	private final List<Tab> tabs = new ArrayList<>();

	private int selected = 0;

	public Tabs( Application application, Document document, FieldCredentials fieldCredentials, Layout layout,
			View view, VisualConfig visualConfig ) {
		for ( String name : layout.getTabOrder().getNames() ) {
			// The All tab shows the fields of every tab; the others need at least read access.
			if ( document != null && fieldCredentials != null && !name.equals( "All" )
					&& fieldCredentials.getTabAccess( document, name ) < 1 ) {
				continue;
			}
			tabs.add( new Tab( name, Loc.name( name ).toString( application ) ) );
		}
	}

	public int getTabCount() {
		return tabs.size();
	}

	public int size() {
		return tabs.size();
	}

	public Tab getTab( int index ) {
		return tabs.get( index );
	}

	public String getTabName( int index ) {
		return tabs.get( index ).getName();
	}

	/**
	 * The index of the named tab, or -1 if there is none.
	 */
	public int getTabIndex( String name ) {
		for ( int i = 0; i < tabs.size(); i++ ) {
			if ( tabs.get( i ).getName().equals( name ) ) {
				return i;
			}
		}
		return -1;
	}

	public void select( int index ) {
		selected = index;
	}

	/**
	 * Selects the named tab; an unknown name leaves the selection as it is.
	 */
	public void select( String name ) {
		int index = getTabIndex( name );
		if ( index != -1 ) {
			selected = index;
		}
	}

	public int getSelectedTabIndex() {
		return selected;
	}

	/**
	 * The name of the selected tab, or null if there are no tabs.
	 */
	public String getSelectedTabName() {
		return selected >= 0 && selected < tabs.size() ? tabs.get( selected ).getName() : null;
	}

	public Iterator<Tab> getTabs() {
		return tabs.iterator();
	}

	@Override
	public Iterator<Tab> iterator() {
		return tabs.iterator();
	}

}
