package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.history.GuiHistory;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps track of the views that are being created and of those that are open. A view is
 * registered as being created before it is shown and counts as open once it has been shown.
 * Views that are no longer referenced drop out on their own.
 */
public class OpenViews {

	private static final Boolean CREATING = Boolean.FALSE;
	private static final Boolean OPEN = Boolean.TRUE;

	private static final Map<View, Boolean> views =
			Collections.synchronizedMap( new WeakHashMap<View, Boolean>() );

	private OpenViews() {
	}

	/**
	 * Called when a view has been built and is about to be shown.
	 */
	public static void beforeViewCreation( View view ) {
		if ( view != null ) {
			synchronized ( views ) {
				if ( !views.containsKey( view ) ) {
					views.put( view, CREATING );
				}
			}
		}
	}

	/**
	 * Called after the view has been shown; from then on it counts as open. The GUI history of a
	 * servlet session is given, other sessions pass null.
	 */
	public static void afterViewCreation( View view, GuiHistory guiHistory ) {
		if ( view != null ) {
			views.put( view, OPEN );
		}
	}

}
