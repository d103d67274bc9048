/*
 * Creates MiniApplication instances from one fixed config, optionally with a given user; the
 * client id argument is not passed on.
 */
package com.cyteto.v20.application.mini;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.ApplicationFactory;

/**
 * Factory for MiniApplication.
 *
 */
public class MiniApplicationFactory implements ApplicationFactory {


	/**
	 * Shared by every application this factory creates.
	 */
	MiniApplicationConfig config;


	public MiniApplicationFactory( MiniApplicationConfig config ) {
		this.config = config;
	}


	@Override
	public Application create( String clientId ) {
		return new MiniApplication( config );
	}


	@Override
	public Application create( User user ) {
		return new MiniApplication( config, user );
	}

}
