package com.cyteto.v20.rest.modules.task;

import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.locale.LocalizedString;

/**
 * The credential a user needs to see and steer tasks, threads and transactions through the REST
 * API. The script CreateTaskManagementCredential.java creates it in the access control lists.
 */
public class TaskManagementCredential {

	public static final Credential CREDENTIAL =
		new Credential( "TaskManagement", new LocalizedString( "ACL", "TaskManagement" ) );

}
