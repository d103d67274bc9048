/*
 * Decides whether a submitted document passes validation: it runs the inherited template checks
 * first and, if they pass, rejects a Name equal to "Shredder" by marking that field with an
 * already-exists error.
 */
package com.cyteto.v20.archive.document;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.Phrase;

import java.awt.event.ActionEvent;

public class BackendListener_ArchiveConfig extends DefaultTemplateActionListener {

	public boolean validityChecking(ActionEvent event, Document document) {

		if ( super.validityChecking(event, document) ) {

			boolean ok = true;

			String name = document.stringValue("Name");
			// A null Name passes, and the match is exact and case-sensitive, so "shredder" is
			// accepted.
			if ( ( name != null ) &&
			     ( name.equals("Shredder") )) {
				document.markError(
					"Name",
					Phrase.alreadyExists("Shredder") );
				ok = false;
			}

			return ok;

		}
		else {
			return false;
		}

	}

}
