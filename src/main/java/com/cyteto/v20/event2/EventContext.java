/*
 * Carries the document an event fires on, the application to run under and the action name. The
 * constructor strips everything up to and including the first "__" from the action name, but
 * builds the key from the unstripped name. setApplication swaps the application and reloads the
 * document through it, as done before mail is merged.
 */
package com.cyteto.v20.event2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.SimpleCompoundKey;

public class EventContext {
	
	private Application application;
	private Document document;
	private String action;
	private SimpleCompoundKey key;
	
	public EventContext(Document document, String action) {
		this.document = document;
		this.application = document.getApplication();
		setAction(action);
		this.key = new SimpleCompoundKey(document.getClientId(), document.getType(), action);
	}
	
	private void setAction(String action) {
		// For example "Tab__Send" becomes "Send", while a name without "__" is kept as is.
		int keySep = action.indexOf("__");
		if (keySep != -1)
			action = action.substring(keySep + 2);
		this.action = action;
	}

	/**
	 * If reloading fails the exception is swallowed and the old document stays, now paired with
	 * the new application.
	 */
	public void setApplication(Application application) {
		this.application = application;
		try {
			this.document = application.load(document.createDocumentLink());
		} catch (DataNotFoundException e) {}
	}
	
	public SimpleCompoundKey getKey() {
		return key;
	}

	public Document getDocument() {
		return document;
	}

	public String getAction() {
		return action;
	}
	
	/**
	 * Taken from the current application rather than from the document.
	 */
	public String getClientId() {
		return application.getClientId();
	}

	public Application getApplication() {
		return application;
	}

	@Override
	public String toString() {
		return document + " " + action;
	}

}
