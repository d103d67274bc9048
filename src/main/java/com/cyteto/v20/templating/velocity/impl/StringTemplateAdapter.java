package com.cyteto.v20.templating.velocity.impl;

import com.cyteto.v20.templating.velocity.VelocityTemplateAdapter;

/**
 * A template whose source is given as a string, registered under the name.
 */
public class StringTemplateAdapter
			implements VelocityTemplateAdapter
{

	private String templateName;
	private String source;


	public StringTemplateAdapter( String templateName, String source ) {
		this.templateName = templateName;
		this.source = source;
	}


	@Override
	public String getTemplateName() {
		return templateName;
	}


	@Override
	public boolean isStringBased() {
		return true;
	}


	@Override
	public String getSource() {
		return source;
	}

}
