/*
 * Builds the list of action event names offered for an event document: every toolbar button type
 * name, then custom actions declared on the template of the document's DocumentType. A template
 * property named Action_ plus a name contributes the part after the first "__", or the whole name
 * when there is none, so both Action_x__Send and Action_Send give Send. A custom name is added
 * only when the document action manager enables it for that type and the ACL grants any matching
 * Credentials_ property. The collection lives for one transaction.
 */
package com.cyteto.v20.event2;

import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.datastore.CollectionFactory;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.access.DocumentActionAccessManager;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.constants.ToolbarButton;
import com.cyteto.v20.util.StringUtils;

public class ActionEventTypes implements CollectionFactory, ApplicationComponent {

	@Override
	public ValueList createCollection(Application application,Document contextDocument, View contextView) {
		ValueList result = new ValueList();
		for(ToolbarButton.Type button : ToolbarButton.Type.values()) {
			result.add(button.name());
		}
		String documentType = contextDocument.stringValue("DocumentType");
		// Without a DocumentType only the toolbar button names are returned.
		if (documentType != null) {
			DocumentActionAccessManager documentActionAccessManager = application.getComponentOfType(DocumentActionAccessManager.class);
			AccessControlList acl = application.getAcl();
			DocumentTemplate template = application.getTemplate(documentType);
			for (String propertyName : template.getProperties().keySet()) {
				if (!propertyName.startsWith("Action_"))
					continue;
				String actionName = StringUtils.after(propertyName, "Action_");
				String shortName = actionName;
				int keySep = actionName.indexOf("__");
				if (keySep != -1)
					shortName = actionName.substring(keySep + 2);
				if (checkAccess(template, documentActionAccessManager, acl, documentType, shortName)) {
					result.add(shortName);
				}
			}			
		}
		return result;
	}

	@Override
	public Lifetime getLifetime() {
		return Lifetime.Transaction;
	}

	/**
	 * Disabled actions are rejected; enabled ones without a Credentials_ property pass, and
	 * otherwise the ACL's enabledOrNull decides.
	 */
	private boolean checkAccess(DocumentTemplate template, DocumentActionAccessManager accessManager, AccessControlList acl, String documentType, String shortName) {
      	if (accessManager.isEnabled(documentType, shortName)) {
	      		Value credential = template.getProperty("Credentials_" + shortName);
	      		if (credential != null) {
	      			return acl.enabledOrNull(new Credential(credential.stringValue(), null), true);
	      		}
	      		else {
	      			return true;
	      		}
	      	}
	      return false;
	}
}
