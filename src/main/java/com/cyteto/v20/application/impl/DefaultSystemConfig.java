package com.cyteto.v20.application.impl;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.impl.SystemProperties;

/**
 * The system config of the server, read from the system properties.
 */
public class DefaultSystemConfig extends SystemConfig {

	private static final long serialVersionUID = 1L;


	public DefaultSystemConfig( SystemProperties systemProperties ) {
		super( systemProperties );
	}


	/**
	 * @return the system config of the running server
	 */
	public static SystemConfig getInstance() {
		return Server.getServer().getComponentOfType( SystemConfig.class );
	}

}
