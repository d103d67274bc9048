package com.cyteto.v20.gui.cgi.list.config;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.gui.cgi.list.ListConfig;

/**
 * The list settings that apply where a list does not set its own. It is a server component, so
 * all applications share one instance.
 */
public class DefaultListConfig extends ListConfig implements ServerComponent {

	public DefaultListConfig() {
	}

	public static DefaultListConfig getInstance() {
		return Server.getServer().getComponentOfType( DefaultListConfig.class );
	}

}
