package com.cyteto.v20.intro.my;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.cgi.impl.PortletClass;
import com.cyteto.v20.locale.Loc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The kinds of portlets that can be placed on a portal, by id (the portlet types of
 * gui.portal2.Portlets).
 */
public class PluginRegistry {

	private static final PluginRegistry INSTANCE = new PluginRegistry();

	private final Map<String, PortletClass> portletClasses = new LinkedHashMap<>();

	private PluginRegistry() {
		add( new PortletClass( "Query", Loc.name( "Query" ), "query" ) );
		add( new PortletClass( "Chart", Loc.name( "Chart" ), "chart" ) );
	}

	private void add( PortletClass portletClass ) {
		portletClasses.put( portletClass.getId(), portletClass );
	}

	/**
	 * The registry is the same for all applications.
	 */
	public static PluginRegistry getInstance( Application application ) {
		return INSTANCE;
	}

	public Map<String, PortletClass> getPortletClasses() {
		return Collections.unmodifiableMap( portletClasses );
	}

}
