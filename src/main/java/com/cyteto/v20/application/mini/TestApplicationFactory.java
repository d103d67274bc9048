package com.cyteto.v20.application.mini;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.ApplicationFactory;

/**
 * Factory for tests: every session asked for is the one given application.
 *
 */
public class TestApplicationFactory implements ApplicationFactory {


	private final Application application;


	public TestApplicationFactory( Application application ) {
		this.application = application;
	}


	@Override
	public Application create( String clientId ) {
		return application;
	}


	@Override
	public Application create( User user ) {
		return application;
	}

}
