/*
 * Caches Action objects per client id and action document link, loading and building each one on
 * first request. Because the Action constructor calls back into getAction for its sub-actions,
 * nested actions share the same cache. A document that cannot be loaded is logged, null is
 * returned, and nothing is cached, so a later call tries again.
 */
package com.cyteto.v20.event2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;

import java.util.HashMap;
import java.util.Map;

public class Actions {
	
	private Map<String, Map<DocumentLink, Action>> actions = new HashMap<String, Map<DocumentLink, Action>>();
	
	public Action getAction(String clientId, DocumentLink link, Application application) {
		Map<DocumentLink, Action> clientActions = actions.get(clientId);
		if (clientActions == null) {
			clientActions = new HashMap<DocumentLink, Action>();
			actions.put(clientId, clientActions);
		}
		Action action = clientActions.get(link);
		if (action == null) {
			try {
				Document document = application.load(link);
				action = new Action(document, this);
				clientActions.put(link, action);
			}
			catch (DataNotFoundException ex) {
				application.log(ex);
			}
		}
		return action;
	}

}
