package com.cyteto.v20.gui.dialog;

import com.cyteto.v20.document.Value;

/**
 * Receives the value the user entered or selected in an input dialog (see
 * {@link Dialogs#input} and {@link Dialogs#select}).
 */
public interface InputListener {

    void afterInput( Value input );

}
