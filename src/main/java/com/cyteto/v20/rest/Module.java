package com.cyteto.v20.rest;

import java.util.ArrayList;
import java.util.List;

import org.restlet.routing.Router;

/**
 * A named group of REST entities. Subclasses set the name and add their entities in the
 * constructor.
 */
public abstract class Module {

	protected String name;

	protected List<Entity> entities = new ArrayList<Entity>();

	public String getName() {
		return name;
	}

	public List<Entity> getEntities() {
		return entities;
	}

	/**
	 * The entity with the given name, or null.
	 */
	public Entity getEntity( String entityName, boolean ignoreCase ) {
		for ( Entity entity : entities ) {
			if ( ignoreCase ? entity.getName().equalsIgnoreCase( entityName ) : entity.getName().equals( entityName ) ) {
				return entity;
			}
		}
		return null;
	}

	/**
	 * Attaches the routes of all entities.
	 */
	public void attach( Router router ) {
		for ( Entity entity : entities ) {
			entity.attach( router );
		}
	}

}
