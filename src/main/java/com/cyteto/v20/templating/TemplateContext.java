package com.cyteto.v20.templating;

/**
 * The values a template is merged with, e.g. by velocity.
 */
public interface TemplateContext
			extends org.apache.velocity.context.Context
{

}
