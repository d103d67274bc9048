/*
 * Action lookup table for the access control list, filled by name through put and read by
 * getAction using the key's name. It keeps no persistent entries, so migrate, reloadData and
 * deleteEntry do nothing.
 */
package com.cyteto.v20.application.mini;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.classic.ActionBasedACL;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;

import java.util.HashMap;
import java.util.Map;

public class MiniAccessControlList extends ActionBasedACL {


	/**
	 * Keyed by action name; put with an existing name replaces the earlier action.
	 */
	private Map<String, Action> actions = new HashMap<>();


	public MiniAccessControlList() {
		super(null);
	}


	@Override
	public void migrate(
			String actionName, AccessControlKey key, Application application)
			throws DatastoreException, AccessException, ApplicationException {

	}


	@Override
	public void reloadData() {
	}


	@Override
	public void deleteEntry(AccessControlKey introTypeKey) {
	}


	@Override
	protected Action getAction(AccessControlKey key) {
		// Only the key's name is used, so keys with the same name resolve to the same action; an
		// unknown name gives null.
		return actions.get(key.getName());
	}


	/**
	 * Registers or replaces the action returned for any key carrying this name.
	 */
	public void put(String name, Action action) {
		actions.put(name, action);
	}

}
