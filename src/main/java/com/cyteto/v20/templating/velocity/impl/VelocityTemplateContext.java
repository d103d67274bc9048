package com.cyteto.v20.templating.velocity.impl;

import com.cyteto.v20.templating.TemplateContext;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;

/**
 * A velocity context for merging templates. Values put here hide those of an inner context, which
 * is asked for all other keys.
 */
public class VelocityTemplateContext
			extends VelocityContext
			implements TemplateContext
{


	public VelocityTemplateContext() {
		super();
	}


	public VelocityTemplateContext( Context innerContext ) {
		super( innerContext );
	}

}
