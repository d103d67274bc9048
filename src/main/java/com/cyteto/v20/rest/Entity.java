package com.cyteto.v20.rest;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.restlet.resource.ServerResource;
import org.restlet.routing.Router;

/**
 * An entity of a REST module: its API class, the resource that serves it and the actions it
 * supports. Each action is carried out by a backend method found by name: list&lt;Plural&gt;(filter,
 * extra fields), get&lt;Name&gt;(id, extra fields), create&lt;Name&gt;(entity), update&lt;Name&gt;(id, entity) and
 * delete&lt;Name&gt;(id).
 */
public class Entity {

	private static final List<String> BODY_MEDIA_TYPES = Arrays.asList( "application/json", "text/xml" );

	private final Class<?> entityClass;

	private final Class<? extends ServerResource> resourceClass;

	private final String name;

	private final String url;

	private final Map<Crud, CrudAction> actions = new EnumMap<Crud, CrudAction>( Crud.class );

	/**
	 * The document template behind the entity, null if there is none.
	 */
	protected String internalEntityName;

	/**
	 * @param plural the plural of the name, which names the list method and the URL; by default
	 *            the name followed by "s"
	 * @throws NoSuchMethodException if the backend lacks the method of a supported action
	 */
	public Entity( Class<?> backendClass,
	               Class<?> entityClass,
	               Class<?> filterClass,
	               Class<? extends ServerResource> resourceClass,
	               boolean list,
	               boolean create,
	               boolean read,
	               boolean update,
	               boolean delete,
	               String name,
	               String... plural ) throws SecurityException, NoSuchMethodException {

		this.entityClass = entityClass;
		this.resourceClass = resourceClass;
		this.name = name;
		String pluralName = plural.length > 0 ? plural[ 0 ] : name + "s";
		this.url = pluralName.toLowerCase();
		String idUrl = url + "/{id}";

		if ( list ) {
			add( Crud.LIST, backendClass.getMethod( "list" + pluralName, filterClass, List.class ), url, false );
		}
		if ( create ) {
			add( Crud.CREATE, backendClass.getMethod( "create" + name, entityClass ), url, true );
		}
		if ( read ) {
			add( Crud.READ, backendClass.getMethod( "get" + name, String.class, List.class ), idUrl, false );
		}
		if ( update ) {
			add( Crud.UPDATE, backendClass.getMethod( "update" + name, String.class, entityClass ), idUrl, true );
		}
		if ( delete ) {
			add( Crud.DELETE, backendClass.getMethod( "delete" + name, String.class ), idUrl, false );
		}
	}

	private void add( Crud crud, Method method, String actionUrl, boolean hasBody ) {
		List<String> mediaTypes = hasBody ? BODY_MEDIA_TYPES : Collections.<String> emptyList();
		actions.put( crud, new CrudAction( crud, method, actionUrl, mediaTypes ) );
	}

	public String getName() {
		return name;
	}

	public Class<?> getEntityClass() {
		return entityClass;
	}

	public String getInternalEntityName() {
		return internalEntityName;
	}

	/**
	 * The URL of the entity collection, e.g. "captions".
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * The action of the given kind ("list", "create", "read", "update" or "delete", any case), or
	 * null if the entity does not support it.
	 */
	public CrudAction getAction( String actionName ) {
		for ( Crud crud : actions.keySet() ) {
			if ( crud.name().equalsIgnoreCase( actionName ) ) {
				return actions.get( crud );
			}
		}
		return null;
	}

	/**
	 * Routes the collection, single entities and their meta and localized fields to the resource.
	 */
	public void attach( Router router ) {
		router.attach( "/" + url, resourceClass );
		router.attach( "/" + url + "/", resourceClass );
		router.attach( "/" + url + "/{id}", resourceClass );
		router.attach( "/" + url + "/{id}/meta/{metaField}", resourceClass );
		router.attach( "/" + url + "/{id}/local/{localizedField}", resourceClass );
	}

}
