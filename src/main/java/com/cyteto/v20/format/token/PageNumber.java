package com.cyteto.v20.format.token;

/**
 * The current page number, shown after its text as a prefix (e.g. "Page "). Writers without page
 * fields print the prefix only; in a footer the text left and right of it is placed around the
 * number.
 */
public class PageNumber extends Text {

    private static final long serialVersionUID = 1L;


    public PageNumber( String _prefix ) {
        super( _prefix );
    }

}
