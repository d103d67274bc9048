/*
 * A subclass that only forwards the application to CollectionManager's constructor and adds
 * nothing.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;

/**
 * @deprecated Use 'CollectionManager' directly.
 */
@Deprecated
public class StandardCollectionManager extends CollectionManager {

	public StandardCollectionManager( Application application ) {
		super( application );
	}

}
