/*
 * Builds the Restlet application that serves documentation, token and logout endpoints openly and
 * every module's API behind authentication. The constructor copies settings from AppConfig and
 * loads modules into a shared container. createInboundRoot then wires a CORS filter in front of an
 * open router. That router routes /api/{format}/{clientId} to a challenge guard, which passes
 * authenticated requests on to a router holding all module routes. createGuard chooses Basic or a
 * custom challenge scheme from a static flag or a system property.
 */
package com.cyteto.v20.rest.restlet;

import com.cyteto.v20.J;
import com.cyteto.v20.access.password.PasswordManager;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.rest.Module;
import com.cyteto.v20.rest.ModuleContainer;
import com.cyteto.v20.rest.doc.ActionDoc;
import com.cyteto.v20.rest.doc.ApiDoc;
import com.cyteto.v20.rest.doc.ClassDoc;
import com.cyteto.v20.rest.doc.EntityDoc;
import com.cyteto.v20.rest.doc.FieldDoc;
import com.cyteto.v20.rest.doc.ModuleDoc;
import com.cyteto.v20.rest.doc.Redirectlet;
import com.cyteto.v20.rest.doc.ReferenceDoc;
import com.cyteto.v20.rest.doc.StartDoc;
import com.cyteto.v20.rest.doc.TemplateDoc;
import com.cyteto.v20.rest.doc.WikiBasedDoc;
import com.cyteto.v20.rest.doc.XsdDoc;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.engine.Engine;
import org.restlet.engine.application.CorsFilter;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;
import org.restlet.security.Verifier;

public class BaseRestletApplication extends Application {
	
	
	/**
	 * Static and mutable. Setting it to true before createGuard runs forces HTTP Basic for every
	 * instance, whatever the system property says.
	 */
	public static boolean FORCE_BASIC_AUTH = false;


	/**
	 * Filled by the constructor, then read both by the documentation restlets and when attaching
	 * module routes.
	 */
	private ModuleContainer moduleContainer = new ModuleContainer();
	
	private String systemPropertyForActivation;
	
	private Collection<String> apiPackages;
	
	private String title;
	
	
	private boolean redirectToWiki;

	
	
	private String authenticationRealmName;
	
	
	
	/**
	 * A module that fails to load is logged as fatal and skipped, so the application still starts
	 * with the remaining modules.
	 */
	public BaseRestletApplication( AppConfig appConfig ) {
		
		this.title = appConfig.getTitle();
		this.authenticationRealmName = appConfig.getAuthenticationRealmName();
		this.systemPropertyForActivation = appConfig.getSystemPropertyForActivation();
		this.redirectToWiki = appConfig.getRedirectToWiki();
		
		
		// Limits Restlet's own loggers to warnings and above.
		Engine.getLogger( "org.restlet" ).setLevel( Level.WARNING );
		Engine.getAnonymousLogger().setLevel( Level.WARNING );
		
		try {

			for ( Module module : appConfig.getModules() ) {
				
				try {
					moduleContainer.addModule( module );
				}
				catch ( Exception ex ) {
					BsmLogger.logger.fatal( "Error while loading REST module " + module.getName(), ex );
				}
				
			}

		}
		catch ( Exception ex ) {
			BsmLogger.logger.fatal( "Error while loading modules for REST application " + appConfig.getTitle(), ex );
		}
		
		
		
		this.apiPackages = appConfig.getApiPackages();
		
	}




	/**
	 * Every documentation restlet receives the same context, module container, title and packages,
	 * so they all describe the modules loaded at construction.
	 */
	public Restlet createInboundRoot() {

		Context context = getContext();
		
		StartDoc startDoc = new StartDoc( context, moduleContainer, title, apiPackages );

		// Used only when redirectToWiki is set: the empty path then redirects to "/", and "/"
		// redirects to the wiki.
		Redirectlet redirectToWiki = new Redirectlet( context, "/../wiki/rest" );

		Redirectlet redirectToBase = new Redirectlet( context, "/" );

		ApiDoc apiDoc = new ApiDoc( context, moduleContainer, title, apiPackages );

		ModuleDoc moduleDoc = new ModuleDoc( context, moduleContainer, title, apiPackages );

		ReferenceDoc referenceDoc = new ReferenceDoc( context, moduleContainer, title, apiPackages );

		WikiBasedDoc wikiDoc = new WikiBasedDoc( context, moduleContainer, title, apiPackages );

		EntityDoc entityDoc = new EntityDoc( context, moduleContainer, title, apiPackages );

		ActionDoc actionDoc = new ActionDoc( context, moduleContainer, title, apiPackages );

		ClassDoc classDoc = new ClassDoc( context, moduleContainer, title, apiPackages );

		XsdDoc xsdDoc = new XsdDoc( context, moduleContainer, title, apiPackages );

		TemplateDoc templateDoc = new TemplateDoc( context, moduleContainer, title, apiPackages );

		FieldDoc fieldDoc = new FieldDoc( context, moduleContainer, title, apiPackages );

		Router protectedArea = new Router( context );
		// Each module attaches its own routes, in the order getModules returns them.
		for ( Module module : moduleContainer.getModules() ) {
			module.attach( protectedArea );
		}
		
		protectedArea.attach( "/xmlvalidate", XmlValidator.class );

		// Because the guard wraps protectedArea, every module route and /xmlvalidate require
		// authentication.
		ChallengeAuthenticator guard = createGuard( context );
		guard.setNext( protectedArea );

		Router openArea = new Router( context );
		
		if ( this.redirectToWiki ) {
			openArea.attach( "", redirectToBase );
			openArea.attach( "/", redirectToWiki );
		}
		else {
			openArea.attach( "", startDoc );	
			openArea.attach( "/", startDoc );
		}
		
		openArea.attach( "/doc", apiDoc );
		openArea.attach( "/doc/", apiDoc );
		openArea.attach( "/doc/{module}", moduleDoc );
		openArea.attach( "/doc/reference/{reference}", referenceDoc );
		openArea.attach( "/doc/wiki/{page}", wikiDoc );
		openArea.attach( "/doc/classes/{className}", classDoc );
		openArea.attach( "/doc/classes/{className}/", classDoc );
		openArea.attach( "/doc/xsd/{direction}/{className}", xsdDoc );
		openArea.attach( "/doc/xsd/{direction}/{className}/", xsdDoc );
		openArea.attach( "/doc/templates/{templateName}/{entitiesUrl}", templateDoc );
		openArea.attach( "/doc/templates/{templateName}/{entitiesUrl}/", templateDoc );
		openArea.attach( "/doc/fields/{entitiesUrl}/{fieldName}", fieldDoc );
		openArea.attach( "/doc/fields/{entitiesUrl}/{fieldName}/", fieldDoc );
		openArea.attach( "/doc/{module}", moduleDoc );
		openArea.attach( "/doc/{module}/", moduleDoc );
		openArea.attach( "/doc/{module}/{crud}", entityDoc );
		openArea.attach( "/doc/{module}/{crud}", entityDoc );
		openArea.attach( "/doc/{module}/{crud}/{action}", actionDoc );
		openArea.attach( "/doc/{module}/{crud}/{action}/", actionDoc );
		// The guard is the only way into the protected router; both forms, with and without a
		// trailing slash, lead to it.
		openArea.attach( "/api/{format}/{clientId}", guard );
		openArea.attach( "/api/{format}/{clientId}/", guard );
		
		PasswordManager passwordManager = PasswordManager.getInstance();
		LocalTime localTime = Server.getServer().getLocalTime();
		// Token requests are handled in the open area, outside the guard.
		openArea.attach( "/token/{clientId}", new TokenRestlet( passwordManager, localTime ) );
		
		openArea.attach( "/logout", new LogoutRestlet( authenticationRealmName ) );

		Set<String> allowedOrigins = new HashSet<>();
		
		// Origins come from the bsm.rest.allowedOrigins property, split on commas, spaces and
		// tabs; when the property is unset, "*" is used. A value such as "a b" gives two origins.
		String property = System.getProperty( "bsm.rest.allowedOrigins", "*" );
		J.addAll( allowedOrigins, J.tokenize( property, ", \t", false ) );
		
		CorsFilter corsFilter = new CorsFilter( getContext() );
		corsFilter.setNext( openArea );
		corsFilter.setAllowedOrigins( allowedOrigins );
		// Credentials are allowed only when "*" is not among the origins: the default "*" disables
		// them, while a fixed list enables them.
		corsFilter.setAllowedCredentials( !allowedOrigins.contains( "*" ) );
		// The filter answers CORS preflight OPTIONS requests itself, without passing them to the
		// routers.
		corsFilter.setSkippingResourceForCorsOptions( true );

		return corsFilter;

	}




	/**
	 * Uses HTTP Basic when FORCE_BASIC_AUTH is set or bsm.rest.authentication.basic converts to
	 * true through Value.toBoolean, and the custom scheme otherwise. In both cases credentials go
	 * to a BsmVerifier built with the activation property name.
	 */
	private ChallengeAuthenticator createGuard( Context context ) {
		
		Verifier verifier = new BsmVerifier( this.systemPropertyForActivation );
		
		boolean basicAuth = false;
		
		if ( FORCE_BASIC_AUTH ) {
			basicAuth = true;
		}
		else {
			basicAuth = Value.toBoolean( System.getProperty( "bsm.rest.authentication.basic", "false" ) );	
		}
		
		ChallengeScheme scheme = basicAuth ? ChallengeScheme.HTTP_BASIC : ChallengeScheme.CUSTOM;
		
		// This realm name is the same one given to LogoutRestlet.
		ChallengeAuthenticator guard = new BsmChallengeAuthenticator( context, scheme, this.authenticationRealmName );
		guard.setVerifier( verifier );
		
		return guard;
		
	}




}
