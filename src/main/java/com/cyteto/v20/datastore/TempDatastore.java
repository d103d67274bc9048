package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.cache.DocumentPoolConfig;

/**
 * The session's datastore "Temp": holds documents that are only shown, never stored, such as
 * error documents of queries. It is kept in memory and added to the session's datastores when the
 * component is created.
 */
public class TempDatastore extends MemoryDatastore implements ApplicationComponent {

	private static final long serialVersionUID = 1L;

	public static final String NAME = "Temp";


	public TempDatastore( Application application, DatastoreContainer datastores ) {
		super( NAME, application, DocumentPoolConfig.getInstance() );
		datastores.add( this );
	}

}
