package com.cyteto.v20.action.standards;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.RootKey;
import com.cyteto.v20.access.acl.base.SimpleKey;
import com.cyteto.v20.locale.LocalizedString;

/**
 * ACL keys of the standard actions. The key names are also the component names of the actions.
 */
public interface StandardsAcl {

    /** Parent of the keys of the standard actions. */
    static final AccessControlKey ACTIONS = new SimpleKey( RootKey.ROOT, "action", new LocalizedString( "ACL", "Base for standard actions" ) );

    /** Reloading the server configuration ({@link ReloadServerAction}). */
    static final AccessControlKey RELOAD_SERVER = new SimpleKey( ACTIONS, "ReloadServer", new LocalizedString( "ACL", "Reload the server configuration" ) );

    /** Changing the own password ({@link ChangePasswordAction}). */
    static final AccessControlKey CHANGE_PASSWORD = new SimpleKey( ACTIONS, "ChangePassword", new LocalizedString( "ACL", "Change the own password" ) );

}
