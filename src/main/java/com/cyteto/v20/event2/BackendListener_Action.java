/*
 * After an action document is inserted or updated, shows the user a bubble saying that the
 * configuration must be reloaded before the changes apply.
 */
package com.cyteto.v20.event2;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.Loc;

import java.awt.event.ActionEvent;

public class BackendListener_Action extends DefaultTemplateActionListener {

	public void afterInsert(ActionEvent actionEvent, Document event) {
		showReloadInfo(event.getApplication());
	}

	public void afterUpdate(ActionEvent actionEvent, Document event) {
		showReloadInfo(event.getApplication());
	}

	private void showReloadInfo(Application application) {
		application.bubble(Loc.system("Please reload configuration to apply changes"));
	}
}
