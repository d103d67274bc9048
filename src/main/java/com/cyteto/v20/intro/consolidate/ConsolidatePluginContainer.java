/*
 * Finds the consolidate plugins by asking the application's PicoContainer for every component
 * adapter of type ConsolidatePlugin.
 */
package com.cyteto.v20.intro.consolidate;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;

import java.util.ArrayList;
import java.util.List;

import org.picocontainer.ComponentAdapter;

/**
 * The consolidate plugins registered with the application (e.g. MailPlugin).
 */
public class ConsolidatePluginContainer implements ApplicationComponent {

	private final Application application;

	public ConsolidatePluginContainer( Application application ) {
		this.application = application;
	}

	public List<ConsolidatePlugin> getPlugins() {
		List<ConsolidatePlugin> plugins = new ArrayList<ConsolidatePlugin>();
		// Each call builds a new list and gets each plugin's instance from its adapter, so plugins
		// added to the container later are seen.
		for ( Object adapter : application.getContainer().getComponentAdaptersOfType( ConsolidatePlugin.class ) ) {
			plugins.add( (ConsolidatePlugin) ( (ComponentAdapter) adapter ).getComponentInstance() );
		}
		return plugins;
	}

	/**
	 * The plugin of the name, or null.
	 */
	public ConsolidatePlugin get( String name ) {
		// A linear scan over getPlugins; if two plugins share a name, the first in container order
		// wins.
		for ( ConsolidatePlugin plugin : getPlugins() ) {
			if ( plugin.getName().equals( name ) ) {
				return plugin;
			}
		}
		return null;
	}

}
