package com.cyteto.v20.format.token;

import com.cyteto.v20.format.NestedToken;

/**
 * References a paragraph; the tokens written until it is closed belong to it.
 */
public class Paragraph extends NestedToken {

    private static final long serialVersionUID = 1L;

}
