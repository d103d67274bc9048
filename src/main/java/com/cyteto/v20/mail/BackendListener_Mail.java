/*
 * Handles backend actions on mail documents. actionPerformed passes each event to an
 * ActionListenerHelper built around this listener. Before a mail document is deleted, the mail is
 * marked read, its attachments are removed and the mailer is told. Validation merges a
 * DocumentValidator result with the document's own validity, and the invalidate and warn helpers
 * add field-level errors or warnings to a validity.
 */
package com.cyteto.v20.mail;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.mail2.persistency.PersistentMail;
import com.cyteto.v20.util.ActionListenerHelper;

import java.awt.event.ActionEvent;

public class BackendListener_Mail implements ExtendedActionListener {


	private ActionListenerHelper actionHelper = new ActionListenerHelper(this);


	public void actionPerformed(ActionEvent actionEvent) throws Exception {

		actionHelper.handle(actionEvent);

	}


	public void beforeDelete(ActionEvent actionEvent, Document document) {

		// Any failure below is logged through the application and not rethrown, so the caller sees
		// no error.
		Application application = document.getApplication();
		try {

			BsmMailer mailer = BsmMailer.getInstance();

			String id = document.getId().toString();

			PersistentMail mail = mailer.getMail(application, id);
			mail.setRead(true);

			// The persistent mail is passed where a MailId is expected, so its id selects the
			// attachment directories.
			AttachmentManager.getInstance().delete( mail );

			mailer.wasDeleted(application, mail);
		} catch (Exception ex) {
			application.log(ex);
		}

	}


	public boolean validityChecking(ActionEvent actionEvent, Document document) {

		DocumentValidator validator = new DocumentValidator();
		DocumentValidity validity = validator.validate(document);
    // Its result is not used; this class's version always returns true.
    acceptChange(actionEvent, document);
		// Returns true only when both the validator result and the document's current validity are
		// null. Otherwise the merged validity is stored on the document and false is returned.
		if(validity == null) {
			validity = document.getValidity();
		} else {
			validity.add(document.getValidity());
		}

		if(validity != null) {
			document.setValidity(validity);
			return false;
		}
		return true;

	}


	public boolean recipientsChanged(ActionEvent actionEvent, Document document) {

		Application application = document.getApplication();
		// Recipients are rechecked only when the current view is a MailerView whose mail view
		// shows this same document instance; the method returns true in every case.
		if(application.getCurrentView() instanceof MailerView) {

			MailerView mailerView = (MailerView)application.getCurrentView();
			MailView mailView = mailerView.getMailView();

			if(mailView != null) {
				if(document == mailView.getDocument()) {
					mailerView.checkRecipients();
				}
			}

		}

		return true;

	}


	public boolean acceptChange(ActionEvent actionEvent,
			Document document) {

		// Accepts every change; the method is public and non-final, so a subclass can replace it.
		return true;

	}

	// Validity levels: 0 = valid, 1 = warning, 2 = invalid
	protected DocumentValidity invalidate(Document doc, DocumentValidity validity,
			Application application, String fieldname, LocalizedString error) {

		// A fresh validity at level 0 is created when none is passed, and the field is then marked
		// with level 2. The same object is returned, so calls can be chained, for example validity
		// = invalidate(doc, null, app, "To", msg) followed by warn(doc, validity, ...).
		if(validity == null) {
			validity = new DocumentValidity(doc, (byte) 0, null);
		}

		validity.invalidateField(
				fieldname,
				(byte) 2,
				error);
		return validity;

	}

	protected DocumentValidity warn(Document doc, DocumentValidity validity,
			Application application, String fieldname, LocalizedString error) {

		// Works like invalidate, but marks the field with level 1, a warning.
		if(validity == null) {
			validity = new DocumentValidity(doc, (byte) 0, null);
		}

		validity.invalidateField(
				fieldname,
				(byte) 1,
				error);
		return validity;

	}


}
