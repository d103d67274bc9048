package com.cyteto.v20.templating.velocity;

/**
 * Names a velocity template and tells where its source comes from: a string held in memory, or a
 * file the engine's resource loaders find by the name.
 */
public interface VelocityTemplateAdapter
{

	String getTemplateName();

	/**
	 * True when the source is held in memory and returned by getSource.
	 */
	boolean isStringBased();

	/**
	 * The template source of a string based template.
	 */
	String getSource();

}
