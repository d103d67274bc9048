package com.cyteto.v20.util;

import com.cyteto.v20.gui.View;

/**
 * Ties the lifetime of temporary data to a view.
 */
public class LifetimeUtils {

	/**
	 * Keeps the files as long as the view lives and deletes them when the view is freed: the
	 * fileset becomes temporary, so it deletes its files when it is freed, and the view holds it
	 * in its data cache until then.
	 */
	public static void setLifetime( Fileset files, View view ) {
		files.setTemporary( true );
		view.putData( "Fileset_" + System.identityHashCode( files ), files );
	}

}
