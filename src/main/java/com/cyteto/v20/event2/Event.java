/*
 * Represents one configured event read from an event document: its client, document type, name,
 * optional condition name and the action it triggers. The action is obtained through the shared
 * Actions cache. trigger performs the action only when one is set and the event's condition holds,
 * after which the action checks its own condition as well. The key combines client id, document
 * type and name.
 */
package com.cyteto.v20.event2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.SimpleCompoundKey;

public class Event {
	
	private String clientId;
	private String documentType;
	private String name;
	private String condition;
	private Action action;
	private SimpleCompoundKey key;
	
	public Event(Document event, Actions actions) {
		Application application = event.getApplication();
		this.clientId = event.getClientId();
		this.documentType = event.stringValue("DocumentType");
		this.name = event.stringValue("Name");
		// A condition document that cannot be loaded is logged and leaves condition null, so the
		// event is not restricted.
		if (!event.getValue("Condition").isNull()) {
			try {
				Document document = application.load(event.documentLinkValue("Condition"));
				condition = document.stringValue("Name");
			}
			catch (DataNotFoundException ex) {
				application.log(ex);
			}
		}
		if (!event.getValue("Action").isNull()) {
			action = actions.getAction(clientId, event.documentLinkValue("Action"), application);
		}
		// Built from the same three parts as the key of an EventContext: client id, document type
		// and name.
		this.key = new SimpleCompoundKey(clientId, documentType,  name);
	}
	
	public void trigger(EventContext context) {
		if (action != null && checkCondition(context)) {
			action.perform(context);
		}
	}

	private boolean checkCondition(EventContext context) {
		boolean valid = true;
		if (condition != null) {
			valid = ConditionManager.getInstance().isTrue(condition, context.getDocument(), context.getApplication());
		}
		return valid;
	}

	public SimpleCompoundKey getKey() {
		return key;
	}

	public String getClientId() {
		return clientId;
	}

	public String getDocumentType() {
		return documentType;
	}

	public String getName() {
		return name;
	}

	public String getCondition() {
		return condition;
	}

	public Action getAction() {
		return action;
	}

	@Override
	public String toString() {
		return key.toString();
	}

}
