package com.cyteto.v20.entity;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.entity.base.AbstractEntityImpl;

import org.picocontainer.ComponentAdapter;
import org.picocontainer.PicoContainer;

/**
 * The entity realms of the server, as one: an address is looked up in each realm in turn.
 */
public class RealmWorld implements ServerComponent {


	/**
	 * The first entity any realm registered with the server finds at the address for the client,
	 * or null.
	 */
	public AbstractEntityImpl find( String clientId, EntityAddress address ) {
		PicoContainer container = Server.getServer().getContainer();
		for ( Object adapter : container.getComponentAdaptersOfType( EntityRealm.class ) ) {
			EntityRealm realm = (EntityRealm) ( (ComponentAdapter) adapter ).getComponentInstance();
			AbstractEntityImpl entity = realm.find( clientId, address );
			if ( entity != null ) {
				return entity;
			}
		}
		return null;
	}

}
