package com.cyteto.v20.templating.velocity.impl;

import com.cyteto.v20.templating.velocity.VelocityTemplateAdapter;

/**
 * A template file, which the engine's resource loaders find by its name.
 */
public class FileTemplateAdapter
			implements VelocityTemplateAdapter
{

	private String templateName;


	public FileTemplateAdapter( String templateName ) {
		this.templateName = templateName;
	}


	@Override
	public String getTemplateName() {
		return templateName;
	}


	@Override
	public boolean isStringBased() {
		return false;
	}


	/**
	 * A file template has no source in memory; the engine reads the file itself.
	 */
	@Override
	public String getSource() {
		return null;
	}

}
