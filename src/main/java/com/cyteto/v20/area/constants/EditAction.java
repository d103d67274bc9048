package com.cyteto.v20.area.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

import org.picocontainer.Startable;

/**
 * How an entry of an area is opened for editing: the choices offered by the server collection
 * "EditAction" (View - in a view of its own, Dialog - in a dialog above the current view).
 */
public class EditAction
extends SimpleServerCollection implements Startable, ServerComponent {

	public static enum Action {

		/**
		 * The constant names themselves are the collection values.
		 */
		View, Dialog;

	}

	public final static String COLLECTION_NAME = "EditAction";



	public EditAction( ServerCollectionManager serverCollectionManager ) {
		super( serverCollectionManager, COLLECTION_NAME );

		for ( Action value : Action.values() ) {
			add( new Value( value.name() ) );
		}

	}



	@Override
	public void start() {
		// nothing to do
	}



	@Override
	public void stop() {
		// nothing to do
	}

}
