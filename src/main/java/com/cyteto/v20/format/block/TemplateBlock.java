package com.cyteto.v20.format.block;

import com.cyteto.v20.format.Block;

/**
 * A block whose content comes from the numbered fields of a template context.
 */
public abstract class TemplateBlock extends Block {

    protected TemplateContext templateContext;


    public TemplateBlock( TemplateContext _templateContext ) {
        templateContext = _templateContext;
    }

}
