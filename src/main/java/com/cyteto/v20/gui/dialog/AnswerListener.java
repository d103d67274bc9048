package com.cyteto.v20.gui.dialog;

import com.cyteto.v20.BSM;

/**
 * Receives the option the user picked in a question dialog (see
 * {@link Dialogs#answer}).
 */
public interface AnswerListener {

    void afterAnswer( BSM.Answer answer );

}
