/*
 * Server singleton for standalone use. The constructor swaps container components for in-memory or
 * fixed-configuration versions, sets the ACL and captions, and registers a mailer whose
 * application factory builds MiniApplications from the first config. getInstance creates the
 * server on first call and returns it afterwards; shutDown clears it so the next call builds a
 * fresh one. The shared Default datastore is also created once and reused by applications that ask
 * for it.
 */
package com.cyteto.v20.application.mini;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.MemoryAccessPersister;
import com.cyteto.v20.access.RestrictionManager;
import com.cyteto.v20.access.persistence.DatastoreAccessPersister;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerConfig;
import com.cyteto.v20.application.components.impl.ReloadableComponentAdapterFactory;
import com.cyteto.v20.application.components.impl.SystemProperties;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.MemoryDatastore;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.locale.Captions;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.mail.BsmMailer;
import com.cyteto.v20.mail.cache.MailFolderCache;
import com.cyteto.v20.multiclient.ClientManagerConfig;

import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.picocontainer.defaults.DefaultPicoContainer;

public class MiniServer extends Server {

	private Datastore globalDefaultDatastore;

	public MiniServer( MiniApplicationConfig config ) {

		// The container uses ReloadableComponentAdapterFactory, and the server config is always a
		// new default; the passed config is not used for it.
		super(
			new ServerConfig(),
			new DefaultPicoContainer(
				new ReloadableComponentAdapterFactory() ) );

		// Configures logging before any component below is registered.
		setupLogging();

		// Each replacement unregisters the default component first, then registers the instance to
		// use.
		container.unregisterComponent( DatastoreAccessPersister.class );
		container.registerComponentInstance( new MemoryAccessPersister() );

		// Stores the config as the static instance and registers that same object in the
		// container.
		ClientManagerConfig.setInstance( new ClientManagerConfig( false ) );
		container.registerComponentInstance( ClientManagerConfig.getInstance() );

		container.unregisterComponent( ServerCollectionManager.class );
		container.registerComponentInstance( new MiniServerCollectionManager() );

		container.unregisterComponent( DocumentPoolConfig.class );
		container.registerComponentInstance( new DocumentPoolConfig( false ) );

		container.unregisterComponent( SystemProperties.class );
		container.registerComponentInstance( new SystemProperties( new Properties() ) );

		container.unregisterComponent( QueryManager.class );
		container.registerComponentInstance( new QueryManager() );
		
		// A separate list from the one each MiniApplication returns from getAcl.
		acl = new MiniAccessControlList();

		new MiniServerCollectionManager();

		DataViewServiceImpl.activeGlobally = false;

		serverCaptions = new Captions();

		// Read from the container before the mailer is built, because the mailer takes it as an
		// argument.
		DirectoryService directories =
			getComponentOfType( DirectoryService.class );

		container.unregisterComponent( BsmMailer.class );
		// The mailer's factory keeps this server's config, so applications it creates use the
		// config from the first getInstance call.
		container.registerComponentInstance(
			new BsmMailer(
				getAccessManager(),
				directories,
				new MiniApplicationFactory( config ),
				localTime,
				new MailFolderCache() ) );

	}


	/**
	 * Clears the static server, so the next getInstance call constructs a new MiniServer with its
	 * config.
	 */
	public static void shutDown() {
		server = null;
	}


	/**
	 * The config is used only on the first call; later calls return the existing server and ignore
	 * it.
	 */
	public static MiniServer getInstance( MiniApplicationConfig config ) {

		if ( server == null ) {
			server = new MiniServer( config );
		}
		// Throws ClassCastException if the static server holds a Server of another type.
		return (MiniServer) server;

	}


	public MemoryAccessPersister getAccessPersister() {
		return getComponentOfType( MemoryAccessPersister.class );
	}


	public RestrictionManager getRestrictionManager() {
		return getComponentOfType( RestrictionManager.class );
	}


	public Datastore getGlobalDefaultDatastore(
		DocumentPoolConfig documentPoolConfig,
		DatastoreEventManager datastoreEventManager,
		Translator translator ) {

		// Created on the first call only; arguments of later calls are ignored and the same
		// datastore is returned.
		if ( globalDefaultDatastore == null ) {
			globalDefaultDatastore =
				new MemoryDatastore(
					"Default",
					this,
					documentPoolConfig,
					datastoreEventManager,
					translator );
		}

		return globalDefaultDatastore;

	}


	public static void setupLogging() {

		// Root logger at WARN writing to a console appender on stdout.
		Properties properties = new Properties();
		properties.put( "log4j.rootLogger", "WARN, stdout" );
		properties.put( "log4j.appender.stdout", "org.apache.log4j.ConsoleAppender" );
		PropertyConfigurator.configure( properties );

	}

}
