package com.cyteto.v20.access.plugin;

import com.cyteto.v20.access.AccessInfo;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

/**
 * A plugin that is consulted by the access manager.
 */
public interface AccessManagerPlugin {
	
	/**
	 * @return true if this plugin should be active
	 */
	boolean isActive();
	
	/**
	 * @param external The external user id.
	 * @param id The user id.
	 * @return A user representation object to be used in the extra checks.
	 */
	UserRepresentation getUserRepresentation( Application app, String external, Integer id );

	/**
	 * The extra checks receive the object returned by getUserRepresentation, together with the
	 * document and its access info.
	 */
	boolean isExtraOwner( UserRepresentation user, Document doc, AccessInfo access );

	boolean isExtraRelative( UserRepresentation user, Document doc, AccessInfo access );

	boolean isExtraFriend( UserRepresentation user, Document doc, AccessInfo access );

	void reload();
	
	
}
