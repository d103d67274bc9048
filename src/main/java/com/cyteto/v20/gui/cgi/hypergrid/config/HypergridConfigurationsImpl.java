package com.cyteto.v20.gui.cgi.hypergrid.config;

import com.cyteto.v20.application.components.ServerComponent;

/**
 * Server component that stands for the grid configurations. The grids read their settings from
 * the list fields' properties (see DefaultListConfig and TemplateBasedListConfig), so it holds
 * no state of its own.
 */
public class HypergridConfigurationsImpl implements ServerComponent {

	public HypergridConfigurationsImpl() {
	}

}
