package com.cyteto.v20.access.impl;

import com.cyteto.v20.access.AccessPersister;
import com.cyteto.v20.access.Group;
import com.cyteto.v20.access.GroupId;
import com.cyteto.v20.access.GroupName;
import com.cyteto.v20.access.NewGroup;
import com.cyteto.v20.access.NewUser;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.access.UserName;
import com.cyteto.v20.access.persistence.DatastoreAccessPersister;
import com.cyteto.v20.access.persistence.GroupDocument;
import com.cyteto.v20.access.persistence.UserDocument;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * In-memory cache of the users and groups of all clients, by id and by name, filled from the
 * access persister. Writes go to the persister first; the access manager then puts the object
 * into the cache. A part marked dirty is reloaded on its next use.
 */
public class AccessManagerData {

	private final AccessPersister persister;

	private Map<UserId, User> usersById = new HashMap<>();
	private Map<UserName, User> usersByName = new HashMap<>();
	private Map<GroupId, Group> groupsById = new HashMap<>();
	private Map<GroupName, Group> groupsByName = new HashMap<>();

	private boolean usersDirty = true;
	private boolean groupsDirty = true;


	public AccessManagerData( AccessPersister persister ) {
		this.persister = persister;
	}


	/** Loads users and groups once the server has started, so the first login does not wait. */
	public void start() {
		ensureLoaded();
	}


	public synchronized void markUsersDirty() {
		usersDirty = true;
	}


	public synchronized void markGroupsDirty() {
		groupsDirty = true;
	}


	/** Drops the cached users; they are read again on the next use. */
	public synchronized void cleanUserCache() {
		usersById = new HashMap<>();
		usersByName = new HashMap<>();
		usersDirty = true;
	}


	/**
	 * Reloads the dirty parts. The persister always fills all four maps; those of a part that is
	 * not dirty are thrown away.
	 */
	private synchronized void ensureLoaded() {
		if ( !usersDirty && !groupsDirty ) {
			return;
		}
		Map<UserId, User> newUsersById = new HashMap<>();
		Map<UserName, User> newUsersByName = new HashMap<>();
		Map<GroupId, Group> newGroupsById = new HashMap<>();
		Map<GroupName, Group> newGroupsByName = new HashMap<>();
		persister.loadUsersAndGroups( newUsersById, newUsersByName, newGroupsById, newGroupsByName );
		if ( usersDirty ) {
			usersById = newUsersById;
			usersByName = newUsersByName;
			usersDirty = false;
		}
		if ( groupsDirty ) {
			groupsById = newGroupsById;
			groupsByName = newGroupsByName;
			groupsDirty = false;
		}
	}


	public synchronized User getUser( UserId id ) {
		ensureLoaded();
		return usersById.get( id );
	}


	public synchronized User getUser( UserName name ) {
		ensureLoaded();
		return usersByName.get( name );
	}


	public synchronized Group getGroup( GroupId id ) {
		ensureLoaded();
		return groupsById.get( id );
	}


	public synchronized Group getGroup( GroupName name ) {
		ensureLoaded();
		return groupsByName.get( name );
	}


	/** The users of one client, from a copy, so callers may change the cache while iterating. */
	public synchronized Iterator<User> getUsers( String clientId ) {
		ensureLoaded();
		List<User> result = new ArrayList<>();
		for ( User user : usersById.values() ) {
			if ( clientId.equals( user.getClientId() ) ) {
				result.add( user );
			}
		}
		return result.iterator();
	}


	public synchronized Iterator<User> getAllUsers() {
		ensureLoaded();
		return new ArrayList<>( usersById.values() ).iterator();
	}


	public synchronized Iterator<Group> getGroups( String clientId ) {
		ensureLoaded();
		List<Group> result = new ArrayList<>();
		for ( Group group : groupsById.values() ) {
			if ( clientId.equals( group.getClientId() ) ) {
				result.add( group );
			}
		}
		return result.iterator();
	}


	/** The languages of all active users that have one. */
	public synchronized Set<String> getActiveLanguages() {
		ensureLoaded();
		Set<String> result = new TreeSet<>();
		for ( User user : usersById.values() ) {
			if ( user.getActive() && user.getLanguage() != null ) {
				result.add( user.getLanguage() );
			}
		}
		return result;
	}


	public synchronized int getUserCount() {
		return usersById.size();
	}


	public synchronized int getGroupCount() {
		return groupsById.size();
	}


	public void delete( User user ) throws DatastoreException {
		persister.delete( user );
	}


	public void delete( Group group ) throws DatastoreException {
		persister.delete( group );
	}


	public void update( User user ) throws DatastoreException {
		persister.update( user );
	}


	public void update( Group group ) throws DatastoreException {
		persister.update( group );
	}


	public void insert( NewUser user ) throws DatastoreException {
		persister.insert( user );
	}


	public void insert( NewGroup group ) throws DatastoreException {
		persister.insert( group );
	}


	public synchronized void remove( User user ) {
		usersById.remove( new UserId( user ) );
		usersByName.remove( new UserName( user ) );
	}


	public synchronized void remove( Group group ) {
		groupsById.remove( new GroupId( group ) );
		groupsByName.remove( new GroupName( group ) );
	}


	/** Stores the user; an entry under its former name is dropped, so a renamed user is found once. */
	public synchronized void put( User user ) {
		User old = usersById.put( new UserId( user ), user );
		if ( old != null ) {
			usersByName.remove( new UserName( old ) );
		}
		usersByName.put( new UserName( user ), user );
	}


	public synchronized void put( Group group ) {
		Group old = groupsById.put( new GroupId( group ), group );
		if ( old != null ) {
			groupsByName.remove( new GroupName( old ) );
		}
		groupsByName.put( new GroupName( group ), group );
	}


	/** A user document was written elsewhere (e.g. by another server); the cache takes it over. */
	public void insertUser( Document document ) {
		put( toUser( document, true ) );
	}


	public void updateUser( Document document ) {
		put( toUser( document, false ) );
	}


	public void insertGroup( Document document ) {
		put( toGroup( document, true ) );
	}


	public void updateGroup( Document document ) {
		put( toGroup( document, false ) );
	}


	private User toUser( Document document, boolean inserted ) {
		if ( persister instanceof DatastoreAccessPersister ) {
			DatastoreAccessPersister datastorePersister = (DatastoreAccessPersister) persister;
			return inserted ? datastorePersister.userWasInserted( document ) : datastorePersister.userWasUpdated( document );
		}
		return new UserDocument( document ).getUser();
	}


	private Group toGroup( Document document, boolean inserted ) {
		if ( persister instanceof DatastoreAccessPersister ) {
			DatastoreAccessPersister datastorePersister = (DatastoreAccessPersister) persister;
			return inserted ? datastorePersister.groupWasInserted( document ) : datastorePersister.groupWasUpdated( document );
		}
		return new GroupDocument( document ).getGroup();
	}

}
