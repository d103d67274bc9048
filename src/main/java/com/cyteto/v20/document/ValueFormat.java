package com.cyteto.v20.document;

import com.cyteto.v20.locale.Translator;

/**
 * Turns values into text for a user and the user's input back into values.
 */
public interface ValueFormat {

    String format( Translator translator, Value value );

    /**
     * @param gridRow the row of a grid the input was made in, for formats whose values depend on
     *        the row; -1 outside grids
     */
    Value parse( Translator translator, String userInput, int gridRow );

    /**
     * True if formatted links show the type of the linked document.
     */
    boolean showDocumentTypes();

}
