package com.cyteto.v20.application;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.impl.SystemProperties;
import com.cyteto.v20.datastore.CurrentTemplates;

/**
 * Names the classes of the application built on top of the system, read from the system
 * properties (System config document or -D options). Class names may be given relative to the
 * base package.
 * <ul>
 * <li>BasePackage - package of the application's classes</li>
 * <li>RootComponent - component created when a session has logged in</li>
 * <li>RootServerComponent - component created when the server has logged in</li>
 * <li>ApplicationComponents - class that lists the application's components</li>
 * <li>AvailableDocumentTypesSearch - collection of the document types offered by the search</li>
 * </ul>
 */
public class ApplicationConfig implements ServerComponent {


	private SystemProperties systemProperties;


	public ApplicationConfig( SystemProperties systemProperties ) {
		this.systemProperties = systemProperties;
	}


	/**
	 * Values are read from the system properties on each call, so there is nothing to drop.
	 */
	@Override
	public void reload() {
	}


	public String getBasePackage() {
		return systemProperties.getProperties().getProperty( "BasePackage" );
	}


	public String getRootComponent() {
		return systemProperties.getProperties().getProperty( "RootComponent" );
	}


	public String getRootServerComponent() {
		return systemProperties.getProperties().getProperty( "RootServerComponent" );
	}


	public String getApplicationComponents() {
		return systemProperties.getProperties().getProperty( "ApplicationComponents" );
	}


	/**
	 * Without a setting, the CurrentTemplates component registered in the container is used.
	 */
	public String getAvailableDocumentTypesSearch() {
		return systemProperties.getProperties().getProperty( "AvailableDocumentTypesSearch", CurrentTemplates.class.getName() );
	}


}
