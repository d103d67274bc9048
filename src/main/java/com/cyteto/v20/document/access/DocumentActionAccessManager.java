package com.cyteto.v20.document.access;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;

import java.io.Serializable;

/**
 * 
 *
 * Decides whether an action of a document type is enabled for the current user, by its
 * DocumentActionKey in the application's ACL.
 * 
 *
 */
public class DocumentActionAccessManager implements ApplicationComponent, Serializable {

	private static final long serialVersionUID = 1L;

	private Application application;


	public DocumentActionAccessManager( Application application ) {
		this.application = application;
	}


	/**
	 * True unless the ACL holds an entry for the action of this document type that disables it.
	 * A missing entry is created, so that it can be configured later.
	 */
	public boolean isEnabled( String documentType, String actionName ) {
		return application.getAcl().enabledOrNull( new DocumentActionKey( documentType, actionName ), true );
	}


	/**
	 * The application's registered component; without one, a manager for this application.
	 */
	public static DocumentActionAccessManager getInstance( Application application ) {
		DocumentActionAccessManager manager = application.getComponentOfType( DocumentActionAccessManager.class );
		if( manager==null )
			manager = new DocumentActionAccessManager( application );
		return manager;
	}

}
