/*
 * Holds an integer user id with an optional group id, and converts it to and from the text form
 * "user" or "user:group".
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.document.Value;

/** The combination of a user identifier and a
 * group identifier.
 */
public class UserAndGroupId {
	
	private Integer userId;
	
	private String groupId;
	
	public UserAndGroupId( Integer userId ) {
		
		this.userId = userId;
	
	}
	
	public UserAndGroupId( int userId ) {
		
		// The int overload boxes the value into the Integer field.
		this.userId = userId;
		
	}
	
	public UserAndGroupId( Integer userId, String groupId ) {
		
		this( userId );
		this.groupId = groupId;
		
	}
	
	public UserAndGroupId( int userId, String groupId ) {
		
		this( userId );
		this.groupId = groupId;
		
	}
	
	public Integer getUserId() {
		return userId;
	}
	
	public String getGroupId() {
		return groupId;
	}

	/** Creates a descriptive string of id:group id
	 */
	public String format() {
		
		String result = "" + userId;
		// A null group omits the separator, so (5, null) formats as "5" and (5, "A") as "5:A".
		if ( groupId != null ) result += ":" + groupId;
		return result;
		
	}
	
	public static UserAndGroupId parse( String s ) {
		
		// The split is at the first colon and everything after it is the group id, so "7:a:b"
		// gives user 7 and group "a:b", while "7:" gives an empty group id.
		int sep = s.indexOf( ':' );
		if ( sep != -1 ) {
			return new UserAndGroupId( Value.toInt( s.substring( 0, sep ) ), s.substring( sep + 1 ) );
		} else {
			return new UserAndGroupId( Value.toInt( s ) );
		}
		
	}
	
	@Override
	public String toString() {
		
		return format();
		
	}
	
}
