/*
 * Keeps users and groups only in two hash maps keyed by id objects: insert and update put an
 * entry, delete removes it, and reload does nothing. loadUsersAndGroups copies the stored entries
 * into the caller's maps, groups first, then users.
 */
package com.cyteto.v20.access;

import java.util.HashMap;
import java.util.Map;

public class MemoryAccessPersister implements AccessPersister {

    /**
     * createUser post-increments userId, so the first user gets id 0 and the next one gets 1.
     */
    private int userId = 0;
    private int groupId = 0;

    private Map<UserId, User> users = new HashMap<>();
    private Map<GroupId, Group> groups = new HashMap<>();


    public void loadGroups( Map<GroupId, Group> groupsById,
                            Map<GroupName, Group> groupsByName ) {

        // Adds to the caller's maps without clearing them first; an entry with an equal key is
        // overwritten.
        for( Group group : groups.values() ) {
            groupsById.put( new GroupId(group), group );
            groupsByName.put( new GroupName( group ), group );
        }

    }




    public void loadUsers( Map<UserId, User> usersById,
                           Map<UserName,User> usersByName ) {

        for( User user : users.values() ) {
            usersById.put( new UserId( user.getClientId(), user.getId() ), user );
            usersByName.put( new UserName( user.getClientId(), user.getName() ), user );
        }
    }



    /**
     * Returns a user whose primary key is its id widened to long; the user is not stored until
     * insert or update is called with it.
     */
    public User createUser( String clientId ) {

        int id = userId++;
        User user = new User( id, clientId, (long)id );
        return user;
    }



    @Override
    public void delete( User user ) {

        users.remove( new UserId( user ) );
    }




    @Override
    public void update( User user ) {
        users.put( new UserId( user ), user );
    }




    @Override
    public void update( Group group ) {
        groups.put( new GroupId( group ), group );
    }




    @Override
    public void insert( NewUser user ) {

        // The user is flagged as saved before it goes into the map.
        user.setSaved( true );
        users.put( new UserId( user ), user );
    }




    @Override
    public void insert( NewGroup group ) {

        group.setSaved( true );
        groups.put( new GroupId( group ), group );
    }




    @Override
    public void delete( Group group ) {

        groups.remove( new GroupId( group ) );
    }




    @Override
    public void reload() {
        // no effect here
    }




    @Override
    public void loadUsersAndGroups( Map<UserId, User> usersById, Map<UserName, User> usersByName, Map<GroupId, Group> groupsById, Map<GroupName, Group> groupsByName ) {

        loadGroups( groupsById, groupsByName );
        loadUsers( usersById, usersByName );
    }

}
