package com.cyteto.v20.event.dispatch;

import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.event.constants.EventType;
import com.cyteto.v20.event.mask.BasicMask;
import com.cyteto.v20.event.sender.ChangeValueEvent;
import com.cyteto.v20.event.sender.ChangeValueMask;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one dispatcher of the server: passes each changed field of a saved document to the routes
 * whose mask selects the change. The routes come from the registered providers.
 */
public class SingletonEventDispatcher implements ServerComponent {

	/**
	 * A receiver of changes, selected by its mask.
	 */
	public interface Route {

		ChangeValueMask getMask();

		void changed( ChangeValueEvent event, String field, Value oldValue, Value newValue ) throws Exception;

	}


	/**
	 * A source of routes.
	 */
	public interface RouteProvider {

		List<Route> getRoutes();

	}


	private final List<RouteProvider> providers = new CopyOnWriteArrayList<>();


	public void add( RouteProvider provider ) {
		providers.add( provider );
	}


	/**
	 * @return true if any provider has a route
	 */
	public boolean hasRoutes() {
		for ( RouteProvider provider : providers ) {
			if ( !provider.getRoutes().isEmpty() ) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Every field whose value differs before and after the save is offered to every route. A
	 * failing route is logged; the others still run.
	 */
	public void dispatch( ChangeValueEvent event ) {
		Document document = event.getDocument();
		String datastore = document.getDatastore() == null ? null : document.getDatastore().getName();
		String documentId = document.getId() == null ? null : document.getId().toString();

		for ( RouteProvider provider : providers ) {
			for ( Route route : provider.getRoutes() ) {
				ChangeValueMask mask = route.getMask();
				if ( !mask.isApplicable( document ) ) {
					continue;
				}
				for ( String field : mask.allFields( document ) ) {
					Value oldValue = event.getOldValue( field );
					Value newValue = event.getNewValue( field );
					String oldText = oldValue == null || oldValue.isNull() ? null : oldValue.stringValue();
					String newText = newValue == null || newValue.isNull() ? null : newValue.stringValue();
					if ( Objects.equals( oldText, newText ) ) {
						continue;
					}
					BasicMask change = new BasicMask( EventType.CHANGEVALUE,
						datastore, document.getType(), documentId, field, oldText, newText );
					if ( mask.includes( change ) && mask.isValueApplicable( oldValue, newValue ) ) {
						try {
							route.changed( event, field, oldValue, newValue );
						} catch ( Exception ex ) {
							BsmLogger.logger.error( "Event route " + mask.getClass().getSimpleName()
								+ " failed for field " + field, ex );
						}
					}
				}
			}
		}
	}

}
