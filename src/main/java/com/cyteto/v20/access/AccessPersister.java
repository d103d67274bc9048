package com.cyteto.v20.access;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DatastoreException;

import java.util.Map;

/**
 * Storage of the users and groups of all clients. The access manager keeps them in memory and
 * hands every change on to the persister.
 */
public interface AccessPersister extends ServerComponent {

    /**
     * Adds all stored users and groups to the given maps, keyed by client and id and by client and
     * name.
     */
    void loadUsersAndGroups( Map<UserId, User> usersById, Map<UserName, User> usersByName,
                             Map<GroupId, Group> groupsById, Map<GroupName, Group> groupsByName );

    void insert( NewUser user ) throws DatastoreException;

    void update( User user ) throws DatastoreException;

    void delete( User user ) throws DatastoreException;

    void insert( NewGroup group ) throws DatastoreException;

    void update( Group group ) throws DatastoreException;

    void delete( Group group ) throws DatastoreException;

    /**
     * Drops what the persister itself caches, so the next load reads the storage again.
     */
    @Override
    void reload();

}
