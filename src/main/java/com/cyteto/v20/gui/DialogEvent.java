package com.cyteto.v20.gui;

/**
 * Event class for dialogs.
 */
@Deprecated
public class DialogEvent {

}
