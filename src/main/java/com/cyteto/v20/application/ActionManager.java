/*
 * Keeps actions by name in a cache map in front of an ActionPersister, and writes through the
 * application's client id. Lookups fill the cache from the persister on a miss, and additions and
 * updates write through to it. reload and reloadData empty the cache so that the next lookup asks
 * the persister again. The deprecated getters create, save and cache a default action when a name
 * is unknown, and updateAction relies on this to always have an action to compare.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.action.ActionPersister;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Maintains a list of actions.
 */
public class ActionManager implements ApplicationComponent, Serializable
{
	private static final long serialVersionUID = 1L;

	Logger logger = BSM.getLogger( "bsm" );

	private Application application;
	private Map<String, Action> actions = new HashMap<>();

	private ActionPersister persister;

	public ActionManager ( Application application, ActionPersister persister )
	{
		this.application = application;
		this.persister = persister;
	}

	public boolean hasAction ( String name )
	{
		// Goes through get, so asking about an unknown name can call the persister and cache its
		// answer.
		return get( name ) != null;
	}

	public void addAction ( Action action, boolean save )
	{
		// Replaces any cached action of the same name; the persister is only written when save is
		// true.
		actions.put( action.getName(), action );
		if ( save )
			persister.add( application.getClientId(), application, action );
	}

	public void addAction ( Action action )
	{
		actions.put( action.getName(), action );
		persister.add( application.getClientId(), application, action );
	}

	public Action get ( String name )
	{
		// The check is containsKey rather than a null test, so a name once cached with a null
		// result is not sent to the persister again until the map is cleared.
		if ( !actions.containsKey( name ) )
		{
			Action action = persister.get( name, application );
			actions.put( name, action );
			return action;
		}

		return actions.get( name );
	}

	@Deprecated
	public Action getAction( String name )
	{
		return getAction( name, new LocalizedString( "Action", name ) );
	}

	@Deprecated
	public Action getActionOldStyle( String name )
	{
		return getAction( name );
	}

	@Deprecated
	public Action getAction ( String name, LocalizeableObject caption )
	{
		Action action = get( name );
		if ( action != null )
			return action;

		// The default is enabled and visible, with rights 5 and no command, contexts or images; it
		// is saved before being cached.
		action = new Action( name, caption, null, true, true, null, null, null, null, null, null, (byte) 5 );
		persister.add( application.getClientId(), application, action );
		actions.put( action.getName(), action );
		return action;
	}

	public Action get( String name, boolean useAccessControl )
	{
		// With false, the persister result is returned as is, and the cache is neither read nor
		// filled.
		if ( useAccessControl )
			return get( name );
		else
			return persister.get( name, application );
	}

	public Action updateAction ( String actionName, LocalizeableObject caption, String command, String enabledContext,
			String disabledContext, String visibleContext, String invisibleContext, String image, String disabledImage )
	{
		// Through the deprecated getters, an unknown name first gets a default action created and
		// saved, so action is never null here.
		Action action = this.getActionOldStyle( actionName );

		boolean commandOk = J.equal( action.getCommand(), command );
		boolean captionOk = J.equal( action.getCaption(), caption );
		boolean enabledContextOk = J.equal( action.getEnabledContext(), enabledContext );
		boolean disabledContextOk = J.equal( action.getDisabledContext(), disabledContext );
		boolean visibleContextOk = J.equal( action.getVisibleContext(), visibleContext );
		boolean invisibleContextOk = J.equal( action.getInvisibleContext(), invisibleContext );
		boolean imageOk = J.equal( action.getImage(), image );
		boolean disabledImageOk = J.equal( action.getDisabledImage(), disabledImage );

		// Nothing is written unless one of the eight checks failed; then all eight fields are
		// overwritten together and the action is saved again.
		if ( !commandOk || !captionOk ||
				!enabledContextOk || !disabledContextOk ||
				!visibleContextOk ||!invisibleContextOk ||
				!imageOk || !disabledImageOk )
		{
			action.setCommand( command );
			action.setCaption( caption );
			action.setEnabledContext( enabledContext );
			action.setDisabledContext( disabledContext );
			action.setVisibleContext( visibleContext );
			action.setInvisibleContext( invisibleContext );
			action.setImage( image );
			action.setDisabledImage( disabledImage );

			persister.add( application.getClientId(), application, action );
		}

		return action;
	}

	public void reload ()
	{
		actions.clear();
	}

	public ActionPersister getPersister ()
	{
		return persister;
	}


	public void perform( String actionName ) throws Exception
	{
		application.performAction( get( actionName ) );
	}


	public void rename( String oldName, String newName, Application application ) throws DatastoreException, AccessException, ApplicationException
	{
		// The client id comes from the application argument, not the field; both names are then
		// evicted so that the next get reloads them, dropping any null cached under the new name.
		persister.rename( application.getClientId(), application, oldName, newName );
		actions.remove( oldName );
		actions.remove( newName );
	}


	public void delete ( String oldActionName ) throws DatastoreException, ApplicationException
	{
		persister.delete( application.getClientId(), application, oldActionName );
	}

	public void reloadData ()
	{
		// The cache is emptied before the persister reloads its own data.
		reload();
		persister.reloadData();
	}
}
