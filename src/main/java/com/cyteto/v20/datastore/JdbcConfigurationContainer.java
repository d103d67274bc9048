package com.cyteto.v20.datastore;

import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.Reloadable;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This container contains all globally defined JDBC's as defined by
 * JDBC-documents.
 * 
 * @stereotype node
 * @stereotype facts
 * @navassoc - - - JDBC
 */
public class JdbcConfigurationContainer implements ServerComponent, Reloadable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled only by reload(), from permanent; empty until the first reload.
	 */
	private Map<String, JDBC> configurations = new HashMap<String, JDBC>();

	private transient ConfigDatastore configDatastore;

	/**
	 * Configurations registered with add(), keyed by name; get() finds them in configurations only
	 * after reload().
	 */
	private Map<String, JDBC> permanent = new HashMap<String, JDBC>();


	public JdbcConfigurationContainer( ConfigDatastore configDatastore ) {
		this.configDatastore = configDatastore;
	}


	/**
	 * Get a JDBC-configuration.
	 * 
	 * @param jdbcConfigName The name of a JDBC-configuration.
	 * 
	 * @return The JDBC configuration, or null if it could not be loaded.
	 */
	public JDBC get( String jdbcConfigName ) throws ClassNotFoundException {

		JDBC configuration = configurations.get( jdbcConfigName );

		// A name not in configurations is loaded from the config datastore on each call; the
		// loaded result is not stored in configurations.
		if (configuration == null) {
			/*
			 * Not active, thus load it now.
			 */
			try {
				DocumentLink link = new DocumentLink( configDatastore.getName(), "JDBC", new Value( jdbcConfigName ) );
				// Access control is switched off for this lookup, which runs with client id 0.
				link.setAccessControl( false );

				LoadedDocument loadedDocument = configDatastore.load( "0", link );
				Document configDocument = loadedDocument.getDocument();
				configuration = new JDBC( configDocument );
			} catch (Exception ex) {
				// Any failure is logged and null is returned.
				BsmLogger.log( ex );
			}
		}

		return configuration;
	}


	@Override
	public void reload() {
		configurations.clear();
		configurations.putAll( permanent );
	}


	public void add( JDBC jdbc ) {
		// A later add with the same name replaces the earlier entry.
		permanent.put( jdbc.getName(), jdbc );
	}


	public static JdbcConfigurationContainer getInstance() {
		return Server.getServer().getComponentOfType( JdbcConfigurationContainer.class );
	}

}
