/*
 * Builds dispatcher routes from "EventRoute" config documents and registers itself with the
 * SingletonEventDispatcher when constructed. getRoutes loads the list on its first call and keeps
 * it until reload sets it back to null, so edited route documents only take effect at the first
 * dispatch after a reload. Both methods share the routes field under the instance lock. Each
 * route, once its mask passes a change, writes the field and both values into document properties
 * and then runs its configured action on the document.
 */
package com.cyteto.v20.event.provider;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.event.dispatch.SingletonEventDispatcher;
import com.cyteto.v20.event.sender.ChangeValueEvent;
import com.cyteto.v20.event.sender.ChangeValueMask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Routes configured as "EventRoute" documents of the Config datastore: "Mask" holds the change
 * value mask, "Action" the document action (e.g. "bsh:...") run on the changed document.
 */
public class BshRouteProvider implements SingletonEventDispatcher.RouteProvider, ServerComponent {

	private static final String ROUTE_TYPE = "EventRoute";

	/**
	 * Null means not loaded yet; getRoutes fills it and reload clears it.
	 */
	private List<SingletonEventDispatcher.Route> routes;


	public BshRouteProvider( SingletonEventDispatcher dispatcher ) {
		dispatcher.add( this );
	}


	@Override
	public synchronized List<SingletonEventDispatcher.Route> getRoutes() {
		// Loading runs under the lock, so concurrent first calls load the list only once; callers
		// get the shared list itself, not a copy.
		if ( routes == null ) {
			routes = load();
		}
		return routes;
	}


	@Override
	public synchronized void reload() {
		routes = null;
	}


	private static List<SingletonEventDispatcher.Route> load() {
		Server server = Server.getServer();
		// The empty list is stored as the loaded result, so routes configured later stay unseen
		// until the next reload.
		if ( server == null ) {
			return Collections.emptyList();
		}
		List<SingletonEventDispatcher.Route> result = new ArrayList<>();
		for ( Document config : ConfigDatastore.getInstance( server ).getConfigDocuments( ROUTE_TYPE ) ) {
			if ( config == null ) {
				continue;
			}
			try {
				// Any exception while building one route is logged with its mask text, and only
				// that route is dropped; the other routes still load.
				result.add( new ActionRoute( new ChangeValueMask( config.stringValue( "Mask" ) ), config.stringValue( "Action" ) ) );
			} catch ( Exception ex ) {
				BsmLogger.logger.error( "Invalid event route '" + config.stringValue( "Mask" ) + "'", ex );
			}
		}
		return result;
	}


	/**
	 * Runs a document action on the changed document; the changed field and values are set as
	 * document properties "EventField", "EventOldValue" and "EventNewValue" while it runs.
	 */
	private static class ActionRoute implements SingletonEventDispatcher.Route {

		private final ChangeValueMask mask;

		private final String action;

		ActionRoute( ChangeValueMask mask, String action ) {
			this.mask = mask;
			this.action = action;
		}

		@Override
		public ChangeValueMask getMask() {
			return mask;
		}

		@Override
		public void changed( ChangeValueEvent event, String field, Value oldValue, Value newValue ) throws Exception {
			Document document = event.getDocument();
			document.setProperty( "EventField", new Value( field ) );
			// A missing old or new value is passed on as an empty Value, so the action finds all
			// three properties set on every call.
			document.setProperty( "EventOldValue", oldValue == null ? new Value( "" ) : oldValue );
			document.setProperty( "EventNewValue", newValue == null ? new Value( "" ) : newValue );
			document.getApplication().performDocumentAction( document, action );
		}

	}

}
