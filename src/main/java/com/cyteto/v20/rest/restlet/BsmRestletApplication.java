package com.cyteto.v20.rest.restlet;

import com.cyteto.v20.rest.Module;
import com.cyteto.v20.rest.modules.system.SystemModule;

import java.util.Arrays;
import java.util.Collections;

/**
 * The server's REST application, as a servlet container creates it by class name (Restlet's
 * ServerServlet, init parameter org.restlet.application): the System module, open only while the
 * system property bsm.rest.enabled is true.
 */
public class BsmRestletApplication extends BaseRestletApplication {

	public BsmRestletApplication() {
		super( new AppConfig( "BSM REST API",
		                      "BSM",
		                      "bsm.rest.enabled",
		                      false,
		                      Collections.<Class<? extends Module>> singletonList( SystemModule.class ),
		                      Arrays.asList( "com.cyteto.v20.rest.modules", "com.cyteto.bsm.api.rest" ) ) );
	}

}
