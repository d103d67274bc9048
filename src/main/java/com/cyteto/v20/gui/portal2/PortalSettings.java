package com.cyteto.v20.gui.portal2;

import com.cyteto.v20.gui.gui5.Gui5Ref;

/**
 * Settings about how portals should be handled.
 */
public interface PortalSettings {

    /**
     * Whether the user has a user context, that is, portal contents etc should depend
     * on the user configuration.
     */
    boolean hasUserContext( Gui5Ref ref );

}
