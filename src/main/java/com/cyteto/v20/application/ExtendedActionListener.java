package com.cyteto.v20.application;

import java.awt.event.ActionEvent;

/**
 * Receives the action events of views, dialogs and documents. Unlike the AWT listener, the
 * handler may throw any exception; the caller reports it to the user.
 */
public interface ExtendedActionListener {


	public void actionPerformed( ActionEvent actionEvent ) throws Exception;


}
