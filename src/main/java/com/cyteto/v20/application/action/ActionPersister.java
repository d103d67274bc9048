package com.cyteto.v20.application.action;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps actions as documents of type "Action" in the datastore "Action", one per name and client.
 * The caption is not stored; a loaded action has none. Loaded actions are kept in memory until
 * {@link #reloadData()}.
 */
public class ActionPersister implements ServerComponent
{

	/**
	 * Shredder archive used when an action is deleted.
	 */
	private static final String ARCHIVE = "Shredder";

	private final Map<String, Action> cache = new ConcurrentHashMap<String, Action>();


	/**
	 * Stores the action, replacing a stored action of the same name.
	 */
	public void add ( String clientId, Application application, Action action )
	{
		try {
			Document document = find( action.getName(), application );
			if ( document == null ) {
				document = application.create( ActionTemplates.DATASTORE_NAME, ActionTemplates.DOCUMENT_TYPE );
				document.setValue( "Name", new Value( action.getName() ) );
			}
			document.setValue( "Command", new Value( action.getCommand() ) );
			document.setValue( "Visible", new Value( action.getVisible() ) );
			document.setValue( "Enabled", new Value( action.getEnabled() ) );
			document.setValue( "EnabledContext", new Value( action.getEnabledContext() ) );
			document.setValue( "DisabledContext", new Value( action.getDisabledContext() ) );
			document.setValue( "VisibleContext", new Value( action.getVisibleContext() ) );
			document.setValue( "InvisibleContext", new Value( action.getInvisibleContext() ) );
			document.setValue( "Image", new Value( action.getImage() ) );
			document.setValue( "DisabledImage", new Value( action.getDisabledImage() ) );
			document.setValue( "AccessRights", new Value( (int) action.getAccessRights() ) );
			document.save( true );
			cache.put( key( clientId, action.getName() ), action );
		}
		catch ( Exception ex ) {
			application.log( ex, "Action '" + action.getName() + "' could not be saved" );
		}
	}


	/**
	 * Stores the action under the new name and removes it under the old one.
	 */
	public void rename ( String clientId, Application application, String oldName, String newName )
		throws DatastoreException, AccessException, ApplicationException
	{
		Action action = get( oldName, application );
		if ( action == null )
			return;
		action.setName( newName );
		add( clientId, application, action );
		Document old = find( oldName, application );
		if ( old != null )
			old.delete( ARCHIVE );
		cache.remove( key( clientId, oldName ) );
	}


	public void delete ( String clientId, Application application, String name )
		throws DatastoreException, ApplicationException
	{
		cache.remove( key( clientId, name ) );
		Document document = find( name, application );
		if ( document == null )
			return;
		try {
			document.delete( ARCHIVE );
		}
		catch ( AccessException ex ) {
			throw new ApplicationException( ex );
		}
	}


	/**
	 * Drops the actions kept in memory, so they are read again from the datastore.
	 */
	public void reloadData ()
	{
		cache.clear();
	}


	/**
	 * @return the stored action of that name, or null
	 */
	public Action get ( String name, Application application )
	{
		Action cached = cache.get( key( application.getClientId(), name ) );
		if ( cached != null )
			return cached;
		Document document = find( name, application );
		if ( document == null )
			return null;
		Action action = new Action( name, null,
			document.stringValue( "Command" ),
			document.booleanValue( "Visible" ),
			document.booleanValue( "Enabled" ),
			document.stringValue( "EnabledContext" ),
			document.stringValue( "DisabledContext" ),
			document.stringValue( "VisibleContext" ),
			document.stringValue( "InvisibleContext" ),
			document.stringValue( "Image" ),
			document.stringValue( "DisabledImage" ),
			(byte) document.intValue( "AccessRights" ) );
		cache.put( key( application.getClientId(), name ), action );
		return action;
	}


	/**
	 * @param sorted whether the names are returned in alphabetical order
	 * @return the names of all stored actions
	 */
	public Collection<String> getAllNames ( Application application, boolean sorted )
	{
		Query query = Query.create( false, ActionTemplates.DOCUMENT_TYPE );
		CollectionDocument actions = application.perform( query, ActionTemplates.DATASTORE_NAME );
		List<String> names = new ArrayList<String>();
		for ( int i = 0; i < actions.getDocumentCount(); i++ )
			names.add( actions.getDocument( i ).stringValue( "Name" ) );
		if ( sorted )
			Collections.sort( names );
		return names;
	}


	private static String key ( String clientId, String name )
	{
		return clientId + "|" + name;
	}


	private Document find ( String name, Application application )
	{
		try {
			return application.load( new DocumentLink( ActionTemplates.DATASTORE_NAME, ActionTemplates.DOCUMENT_TYPE, new Value( name ) ) );
		}
		catch ( DataNotFoundException ex ) {
			return null;
		}
	}

}
