/*
 * Holds a link as its text plus a reference and an optional target. The two-argument constructor
 * leaves the target null, and the three-argument one chains to it before setting the target.
 */
package com.cyteto.v20.format.token;

/**
 * A text that refers to a URL, optionally opened in a named target.
 */
public class Link extends Text {

    private static final long serialVersionUID = 1L;

    private String reference;
    private String target;


    public Link( String _text, String _reference ) {
        super( _text );
        reference = _reference;
    }


    public Link( String _text, String _reference, String _target ) {
        this( _text, _reference );
        target = _target;
    }


    public String getReference() {
        return reference;
    }


    public String getTarget() {
        return target;
    }


    /**
     * The target is left out, so text "Home" with reference "/index" prints as Link (Home ->
     * /index) whatever its target is.
     */
    public String toString() {
        return "Link (" + text + " -> " + reference + ")";
    }

}
