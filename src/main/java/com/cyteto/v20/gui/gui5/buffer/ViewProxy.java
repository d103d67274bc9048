/*
 * Keeps a closed view's data cache and copies each entry into the recreated view with putData when
 * prepareView runs; a null cache copies nothing.
 */
package com.cyteto.v20.gui.gui5.buffer;

import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;

import java.util.Map;

public class ViewProxy {


	private Map<String, Object> dataCache;

	public ViewProxy( Gui5EnabledView view ) {

		dataCache = view.getDataCache();
	}

	public void prepareView ( Gui5EnabledView view ) {

		if ( dataCache != null ) {
			for ( Map.Entry<String, Object> entry : dataCache.entrySet() ) {
				view.putData( entry.getKey(), entry.getValue() );
			}
		}


	}
}
