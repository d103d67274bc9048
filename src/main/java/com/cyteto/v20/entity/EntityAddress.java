package com.cyteto.v20.entity;

/**
 * Names an entity within its realm: the realm type (the document type of the entity) and the
 * entity's name.
 */
public class EntityAddress {

	private final String realmType;

	private final String name;


	public EntityAddress( String realmType, String name ) {
		this.realmType = realmType;
		this.name = name;
	}


	public String getRealmType() {
		return realmType;
	}


	public String getName() {
		return name;
	}

}
