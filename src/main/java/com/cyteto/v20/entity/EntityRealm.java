package com.cyteto.v20.entity;

import com.cyteto.v20.entity.base.AbstractEntityImpl;

/**
 * A set of configuration entities, kept as documents of one datastore and found by their name.
 */
public interface EntityRealm {


	/**
	 * The entity at the address for the client, or null if there is none.
	 */
	AbstractEntityImpl find( String clientId, EntityAddress address );


	/**
	 * The entity of the realm type with the name for the client, or null if there is none.
	 */
	AbstractEntityImpl find( String clientId, String realmType, String name );

}
