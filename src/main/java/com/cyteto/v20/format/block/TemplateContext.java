package com.cyteto.v20.format.block;

/**
 * Supplies the numbered fields of a block template: for each index from 1 to 10 the kind of
 * content (a BlockValueTypes name such as "text" or "image") and its value.
 */
public interface TemplateContext {

    String getType( int index );

    String getValue( int index );

}
