/*
 * Identifies a user by internal id and external user id.
 */
package com.cyteto.v20.access.plugin;

public interface UserRepresentation {

	public Integer getId();
	public String getExternalUserId();
	
}
