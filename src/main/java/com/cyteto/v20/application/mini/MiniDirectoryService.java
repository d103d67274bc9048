/*
 * Directory service for standalone use that resolves users through the application's access
 * manager and maps them to Employee documents. Other queries answer empty, null or false.
 */
package com.cyteto.v20.application.mini;

import com.cyteto.v20.access.Calendar;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.mail2.Addressbook;
import com.cyteto.v20.workflow.WorkflowUser;

import java.util.Map;

public class MiniDirectoryService implements DirectoryService {


	private final Application application;


	public MiniDirectoryService( Application application ) {

		this.application = application;

	}

	@Override
	public DirectoryService isManager(
			String clientId, Object entity) {
		// Returns itself for any client and entity.
		return this;
	}


	@Override
	public User getUser( String clientId, Object userObject ) {

		// Expects a DocumentLink; any other object causes a ClassCastException. The link's first
		// key is used as the user name.
		DocumentLink employeeLink = (DocumentLink) userObject;
		return application.getAccessManager().getUserByName(
			clientId, employeeLink.getKey( 0 ) );

	}


	@Override
	public Document remapUser( User user ) {

		try {
			// Loads the Employee document in Default whose key is the user's name; a missing
			// document yields null instead of an exception.
			return application.load(
				new DocumentLink(
					"Default", "Employee", new Value( user.getName() ) ) );
		} catch ( DataNotFoundException ex ) {
			return null;
		}

	}


	@Override
	public String[] getPropertyNames( String clientId, Object entity) {
		// No properties exist for any entity, so the list is empty and getProperty returns null.
		return new String[ 0 ];
	}


	@Override
	public String getProperty(
		String clientId, Object entity, String name) {
		return null;
	}


	@Override
	public Map<String, Addressbook> getAddressbooks() {
		return null;
	}


	@Override
	public Addressbook getPrimaryAddressbook() {
		return null;
	}


	/**
	 * No user may receive internal or external mail.
	 */
	@Override
	public boolean mayReceiveInternalMail( String type ) {
		return false;
	}


	@Override
	public boolean mayReceiveExternalMail( String type ) {
		return false;
	}


	@Override
	public LocalizedString getWorkflowGroupName(
		String clientId, String workflowGroupId ) {
		return null;
	}


	@Override
	public Calendar getCalendar( User user ) {
		return null;
	}


	@Override
	public String getUserNameForBallot(
		WorkflowUser user ) {
		return null;
	}


	@Override
	public UserId getUserIdForExternalId(
		String clientId,
		String id ) {
		return null;
	}


}
