/*
 * Holds one group of a client: its ids (id, client id, primary key), name and description,
 * template-related tag sets, the ids of member users and nested groups, and role, template and
 * condition settings. Member sets are created on the first addUser or addGroup. Every set getter
 * returns an immutable empty set while its field is null, and otherwise the stored set itself.
 * Equality and hashing use only the id, which NewGroup may replace after construction.
 */
package com.cyteto.v20.access;

import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.datastore.DatastoreException;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A user group. It contains relations to document type templates as well as
 * access in this group then.
 *
 */
public class Group implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The group with this id (and no other) defines that a resource is not part
	 * of a specific group but is a part of all groups.
	 * 
	 */
	public final static Integer NO_GROUP = 0;


	public final static boolean OWN_USERS = false;
	public final static boolean DEEP_USERS = true;

	/**
	 * Protected so that NewGroup.assignId can replace the temporary id and the null primary key
	 * after the group has been stored.
	 */
	protected Long primaryKey;

	private String name;
	protected Integer id;
	private String description;

	/**
	 * Each set stays null until it is set or, for users and groups, until the first add; the
	 * getters show null as an empty set.
	 */
	private Set<String> relativeOfTemplates;
	private Set<String> friendOfTemplates;
	private Set<String> creatableDocuments;
	private Set<Integer> users;
	private Set<Integer> groups;


	/**
	 * The primary key may be null, as it is for a NewGroup that has not been stored yet.
	 */
	public Group( int id, String clientId, Long primaryKey ) {
		this.id = id;
		this.primaryKey = primaryKey;
		setClientId( clientId );
	}


	public String getName() {
		return name;
	}

	public void setName( String name ) {
		this.name = name;
	}

	public Integer getId() {
		return id;
	}



	public String getDescription() {
		return description;
	}

	public void setDescription( String description ) {
		this.description = description;
	}



	/**
	 * Stores only the user's id and creates the set on first use; returns false when that id is
	 * already a member.
	 */
	public boolean addUser( User user ) {

		if( this.users == null ) {
			this.users = new HashSet<>();
		}
		return users.add( user.getId() );
	}

	/**
	 * Returns false when no member set exists yet or the id is not in it.
	 */
	public boolean removeUser( User user ) {

		if( this.users == null ) {
			return false;
		}
		else {
			return users.remove( user.getId() );
		}
	}



	/**
	 * Nests another group by its id only; adding the same id twice leaves one entry and returns
	 * false.
	 */
	public boolean addGroup( Group group ) throws DatastoreException {

		if( groups == null ) {
			groups = new HashSet<>();
		}
		return groups.add( group.getId() );
	}


	public boolean removeGroup( Group group ) {

		if( groups == null ) {
			return false;
		}
		else {
			return groups.remove( group.getId() );
		}
	}




	/**
	 * The stored set is returned, not a copy, so changes made by the caller change the group; the
	 * empty set returned for null rejects any add.
	 */
	public Set<String> getRelativeOfTemplates() {

		if( relativeOfTemplates == null ) {
			return Collections.emptySet();
		}
		else {
			return relativeOfTemplates;
		}
	}




	public void setRelativeOfTemplates(Set<String> relativeOfTemplates)
	{
		this.relativeOfTemplates = relativeOfTemplates;
	}




	public Set<String> getFriendOfTemplates() {

		if( friendOfTemplates == null ) {
			return Collections.emptySet();
		}
		else {
			return friendOfTemplates;
		}
	}




	public void setFriendOfTemplates(Set<String> friendOfTemplates)
	{
		this.friendOfTemplates = friendOfTemplates;
	}

	/**
	 * The tags of all documents that this group is allowed to create.
	 */
	public Set<String> getCreatableDocuments() {
		
		if( creatableDocuments == null ) {
			return Collections.emptySet();
		}
		else {
			return creatableDocuments;
		}        
	}


	
	public void setCreatableDocuments( Set<String> creatableDocuments ) {
		this.creatableDocuments = creatableDocuments;
	}


	
	/** ids of the users explicitly assigned to this group */
	public Set<Integer> getUsers()
	{
		if( users == null ) {
			return Collections.emptySet();
		}
		else {
			return users;
		}

	}




	public void setUsers( Set<Integer> users )
	{
		this.users = users;
	}




	/** ids of the groups explicitly assigned to this group */
	public Set<Integer> getGroups()
	{
		if( groups == null ) {
			return Collections.emptySet();
		}
		else {
			return groups;
		}
	}




	public void setGroups( Set<Integer> groups ) {
		this.groups = groups;
	}

	// ======( general )================================================================================================

	@Override
	public boolean equals( Object o ) {
		// Groups are equal when their ids are equal, both null included; name, client id and all
		// sets are ignored.
		return Objects.equals( this.getId(), ( (Group)o ).getId() );
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing the id, or 0 for a null id. A group put in a hash-based
		// collection before NewGroup.assignId changes its id stays filed under its old hash.
		return id != null ? id.hashCode() : 0;
	}

	@Override
	public String toString() {
		// Gives the id and the name separated by a space, e.g. "5 Admins".
		return id + " " + name;
	}


	/**
	 * Defaults to false for every new group.
	 */
	private boolean isRole = false;
	public boolean isRole()
	{
		return isRole;
	}
	public void setIsRole( boolean isRole )
	{
		this.isRole = isRole;
	}

	private String clientId;
	public String getClientId()
	{
		return clientId;
	}
	public void setClientId( String clientId )
	{
		this.clientId = clientId;
	}


	private String introTemplate;
	public String getIntroTemplate()
	{
		return introTemplate;
	}
	public void setIntroTemplate( String introTemplate )
	{
		this.introTemplate = introTemplate;
	}
	private String portalTemplate;
	public String getPortalTemplate()
	{
		return portalTemplate;
	}
	public void setPortalTemplate( String portalTemplate )
	{
		this.portalTemplate = portalTemplate;
	}


	private boolean forceIntroTemplate = false;
	public boolean getForceIntroTemplate()
	{
		return forceIntroTemplate;
	}
	public void setForceIntroTemplate( boolean forceIntroTemplate )
	{
		this.forceIntroTemplate = forceIntroTemplate;
	}


	/**
	 * Both force flags default to false; portalTemplates, like the other sets, reads as empty
	 * while it is null.
	 */
	private boolean forcePortalTemplate = false;
	private Set<String> portalTemplates;

	public boolean getForcePortalTemplate()
	{
		return forcePortalTemplate;
	}
	public void setForcePortalTemplate( boolean forcePortalTemplate )
	{
		this.forcePortalTemplate = forcePortalTemplate;
	}

	public Set<String> getPortalTemplates()
	{
		if( portalTemplates == null ) {
			return Collections.emptySet();
		}
		else {
			return portalTemplates;
		}
	}
	public void setPortalTemplates( Set<String> portalTemplates )
	{
		this.portalTemplates = portalTemplates;
	}


	/**
	 * Null until set; this getter returns null itself, unlike the set getters, which return an
	 * empty set.
	 */
	private String condition = null;
	public String getCondition()
	{
		return condition;
	}
	public void setCondition( String condition )
	{
		this.condition = condition;
	}


	public Long getPrimaryKey() {
		return primaryKey;
	}


	/**
	 * Null until assigned; the getter passes null straight through.
	 */
	private IndividualAccessRights individualAccessRights = null;
	public IndividualAccessRights getIndividualAccessRights() { return individualAccessRights; }
	public void setIndividualAccessRights( IndividualAccessRights individualAccessRights ) { this.individualAccessRights = individualAccessRights; }

}
