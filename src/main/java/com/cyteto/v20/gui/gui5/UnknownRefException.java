package com.cyteto.v20.gui.gui5;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Thrown when no view can be created for a ref.
 */
public class UnknownRefException extends BsmException {

    public UnknownRefException( Gui5Ref ref ) {
        super( new LocalizedString( null, "Unknown ref: " + ref ) );
    }
}
