package com.cyteto.v20.gui.gui5.views;

import java.util.Map;

/**
 * A view whose client side is a Javascript class of its own, configured by properties.
 */
public interface ClientJavascriptView {

	/**
	 * The name of the Javascript class that renders the view.
	 */
	public String getJavascriptBaseClass();

	/**
	 * The properties handed to the Javascript class, by name.
	 */
	public Map<String,Object> getJavascriptConfig();

}
