package com.cyteto.v20.gui.layouts;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.tabs.AllTab;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.lang.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The names of the tabs of a form in display order, including the "All" tab where AllTab places
 * it. Written as a comma separated list of the other tabs, e.g. "Address,Contacts". A list that is
 * only a number n gives n generic tabs "1" to "n", which share the fields by document index.
 */
public class TabOrder implements Nullable {

	public static final String ALL = "All";

	private final List<String> tabs = new ArrayList<>();

	private AllTab allTab;

	private boolean genericTabs = false;

	/**
	 * True for the order of a form without tabs.
	 */
	private boolean nullOrder = false;



	/**
	 * An order holding only the All tab, if allTab places one.
	 */
	public TabOrder( AllTab allTab ) {
		this.allTab = allTab == null ? AllTab.NONE : allTab;
	}



	/**
	 * Reads a "Tabs" property. Without one, the null order is returned: a form without tabs.
	 */
	public static TabOrder fromTabsProperty( Value property, AllTab allTab ) {
		return parse( J.isNull( property ) ? null : property.stringValue(), allTab );
	}



	/**
	 * Reads the form written by toString, e.g. the tab order of a custom layout. The All tab is
	 * placed as by default.
	 */
	public static TabOrder fromTabOrder( String tabOrder ) {
		return parse( tabOrder, AllTab.parse( null ) );
	}



	private static TabOrder parse( String tabs, AllTab allTab ) {
		TabOrder result = new TabOrder( allTab );
		if ( J.isEmpty( tabs ) || tabs.trim().isEmpty() ) {
			result.nullOrder = true;
			return result;
		}
		tabs = tabs.trim();
		if ( tabs.matches( "[0-9]+" ) ) {
			result.genericTabs = true;
			int count = Integer.parseInt( tabs );
			for ( int i = 1; i <= count; i++ ) {
				result.tabs.add( String.valueOf( i ) );
			}
		}
		else {
			StringTokenizer tokens = new StringTokenizer( tabs, "," );
			while ( tokens.hasMoreTokens() ) {
				String tab = tokens.nextToken().trim();
				// An explicit All tab is placed by AllTab, not by its position in the list.
				if ( !tab.isEmpty() && !tab.equals( ALL ) && !result.tabs.contains( tab ) ) {
					result.tabs.add( tab );
				}
			}
		}
		return result;
	}



	/**
	 * A copy of this order without the All tab.
	 */
	public TabOrder noAllTab() {
		TabOrder result = new TabOrder( AllTab.NONE );
		result.tabs.addAll( tabs );
		result.genericTabs = genericTabs;
		result.nullOrder = nullOrder;
		return result;
	}



	/**
	 * The tab names in display order, the All tab included; a copy that the caller may change.
	 */
	public List<String> getNames() {
		List<String> names = new ArrayList<>();
		if ( nullOrder ) {
			return names;
		}
		if ( allTab == AllTab.LEFT ) {
			names.add( ALL );
		}
		names.addAll( tabs );
		if ( allTab == AllTab.RIGHT ) {
			names.add( ALL );
		}
		return names;
	}



	public int size() {
		return getNames().size();
	}



	/**
	 * The display index of the tab, or -1 if there is no such tab.
	 */
	public int getIndex( String tabName ) {
		return getNames().indexOf( tabName );
	}



	/**
	 * Appends a tab; the order then is no null order any more.
	 */
	public void add( String tabName ) {
		if ( !tabs.contains( tabName ) ) {
			tabs.add( tabName );
		}
		nullOrder = false;
	}



	public AllTab getAllTab() {
		return allTab;
	}



	public void setAllTab( AllTab allTab ) {
		this.allTab = allTab == null ? AllTab.NONE : allTab;
	}



	public boolean getGenericTabs() {
		return genericTabs;
	}



	@Override
	public boolean isNull() {
		return nullOrder;
	}



	/**
	 * The tabs other than All, comma separated; generic tabs are written as their count.
	 */
	@Override
	public String toString() {
		if ( genericTabs ) {
			return String.valueOf( tabs.size() );
		}
		StringList list = new StringList( "," );
		for ( String tab : tabs ) {
			list.add( tab );
		}
		return list.toString();
	}

}
