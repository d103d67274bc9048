/*
 * View action listener that redisplays the whole view each time the document type entry is
 * confirmed.
 */
package com.cyteto.v20.event2;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

public class FrontendListener_ActionEvent extends DefaultViewActionListener {

	private static final long serialVersionUID = 1L;

	
	
	public void onConfirm_DocumentType( ActionEvent actionEvent, View view ) {
		view.redisplay();
	}
	
}
