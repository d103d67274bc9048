/*
 * Subclasses the default template action listener with empty beforeInsert and beforeUpdate hooks,
 * so neither event does extra work here.
 */
package com.cyteto.v20.gui.portal2;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import java.awt.event.ActionEvent;

public class BackendListener_Portlet extends DefaultTemplateActionListener {

	public void beforeInsert(
			ActionEvent e,
			Document doc ) {
	}

	
	@Override
	public void beforeUpdate(
			ActionEvent e,
			Document doc ) {
	}
	
}
