/*
 * A template action listener whose beforeInsert and beforeUpdate hooks have empty bodies, so those
 * events leave the target document untouched here.
 */
package com.cyteto.v20.datastore.listener;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;

import java.awt.event.ActionEvent;

public class BackendListener_Datastore extends
		DefaultTemplateActionListener {

	 public void beforeInsert( ActionEvent actionEvent, Document target ) {
		 
	 }

	 public void beforeUpdate( ActionEvent actionEvent, Document target ) {
		 
	 }

}
