package com.cyteto.v20.gui.gui5;

/**
 * Thrown when no view can be created for a ref.
 */
public class UnknownRefException extends Exception {

    public UnknownRefException( Gui5Ref ref ) {
        super( "Unknown ref: " + ref );
    }
}
