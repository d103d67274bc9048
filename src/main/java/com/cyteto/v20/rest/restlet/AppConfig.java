package com.cyteto.v20.rest.restlet;

import com.cyteto.v20.rest.Module;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What a REST application is made of: its title, the realm its guard names, the system property
 * that must be true to let requests in, its modules and the packages whose classes the
 * documentation describes.
 */
public class AppConfig {

	private final String title;

	private final String authenticationRealmName;

	private final String systemPropertyForActivation;

	private final boolean redirectToWiki;

	private final Collection<Class<? extends Module>> moduleClasses;

	private final Collection<String> apiPackages;

	/**
	 * @param redirectToWiki true to send the start page to the wiki instead of the generated one
	 */
	public AppConfig( String title,
	                  String authenticationRealmName,
	                  String systemPropertyForActivation,
	                  boolean redirectToWiki,
	                  Collection<Class<? extends Module>> moduleClasses,
	                  Collection<String> apiPackages ) {
		this.title = title;
		this.authenticationRealmName = authenticationRealmName;
		this.systemPropertyForActivation = systemPropertyForActivation;
		this.redirectToWiki = redirectToWiki;
		this.moduleClasses = moduleClasses;
		this.apiPackages = apiPackages;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthenticationRealmName() {
		return authenticationRealmName;
	}

	public String getSystemPropertyForActivation() {
		return systemPropertyForActivation;
	}

	public boolean getRedirectToWiki() {
		return redirectToWiki;
	}

	/**
	 * Creates the modules anew, in the configured order.
	 *
	 * @throws Exception if a module cannot be created
	 */
	public List<Module> getModules() throws Exception {
		List<Module> modules = new ArrayList<Module>();
		for ( Class<? extends Module> moduleClass : moduleClasses ) {
			modules.add( moduleClass.getDeclaredConstructor().newInstance() );
		}
		return modules;
	}

	public Collection<String> getApiPackages() {
		return apiPackages;
	}

}
