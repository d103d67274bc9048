package com.cyteto.v20.format;

import com.cyteto.v20.format.token.TokenStream;

/**
 * A reusable piece of formatted output, such as a page header or a report footer.
 */
public abstract class Block {

    /**
     * Returns the tokens of this block for the given context.
     */
    public abstract TokenStream evaluate( Context context ) throws FormatterException;

}
