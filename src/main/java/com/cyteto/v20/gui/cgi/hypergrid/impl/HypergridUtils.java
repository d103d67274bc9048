package com.cyteto.v20.gui.cgi.hypergrid.impl;

import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;

/**
 * Helpers for grids that create documents.
 */
public class HypergridUtils {

	/**
	 * Whether the user of the application may create documents of the type in the application's
	 * default datastore.
	 */
	public static boolean creatable( Application application, String documentType ) {
		Datastore datastore = application.getDefaultDatastore();
		String datastoreName = datastore == null ? null : datastore.getName();
		return AccessUtils.isCreatable( application, datastoreName, documentType );
	}

}
