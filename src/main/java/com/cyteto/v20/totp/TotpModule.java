/*
 * Represents the TOTP feature as a module named "Totp"; isAvailable reports whether the server has
 * a module under that name, which TotpAuthenticator.isEnabled requires.
 */
package com.cyteto.v20.totp;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.impl.SimpleModule;


public class TotpModule extends SimpleModule {


    public static final String MODULE_NAME = "Totp";


    public TotpModule(
        Application application,
        DocumentBasedTotpConfig config
    ) {
        super( application, config );
    }


    public static boolean isAvailable() {
        Server server = Server.getServer();
        return server.hasModule(MODULE_NAME);
    }


}
