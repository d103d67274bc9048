package com.cyteto.v20.gui.dialog;

/**
 * How long a message stays on the screen. MANUAL messages stay until the
 * user closes them.
 */
public enum DisplayDuration {

    SHORT,

    LONG,

    MANUAL

}
