package com.cyteto.v20.gui.portal2;

import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.gui.gui5.Gui5Ref;

/**
 * Portal settings read from the system property bsm.gui5.portal.user_context: a comma separated
 * list of view entities (the part of a ref before "/") whose portal entries are opened for the
 * current employee. Without the property no view has a user context.
 */
public class DefaultPortalSettings implements PortalSettings, ServerComponent {

	public static final String USER_CONTEXT_PROPERTY = "bsm.gui5.portal.user_context";


	@Override
	public boolean hasUserContext( Gui5Ref ref ) {
		String entities = BsmProperties.get( USER_CONTEXT_PROPERTY );
		if ( ref == null || entities == null ) {
			return false;
		}
		for ( String entity : entities.split( "," ) ) {
			if ( entity.trim().equals( ref.getEntity() ) ) {
				return true;
			}
		}
		return false;
	}

}
