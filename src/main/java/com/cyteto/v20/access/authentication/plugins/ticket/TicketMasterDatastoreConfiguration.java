package com.cyteto.v20.access.authentication.plugins.ticket;

import com.cyteto.v20.access.authentication.AuthenticationMethod;
import com.cyteto.v20.access.authentication.AuthenticationPluginConfig;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

/**
 * Fixed settings for the SQL datastore "TicketMaster" (TicketMasterTemplates.DATASTORE_NAME). It
 * uses the JDBC connection of the active ticket authentication plugin, so other systems reading
 * that database can hand the tickets to users.
 */
public class TicketMasterDatastoreConfiguration
	extends SnapshotDatastoreConfiguration
{

	private static final long serialVersionUID = 1L;


	public TicketMasterDatastoreConfiguration()
	{
		AuthenticationPluginConfig config = getPluginConfig();
		String jdbc = config == null || config.getJdbcConnection() == null ? "Default" : config.getJdbcConnection();
		setType( DatastoreType.SQL );
		setName( TicketMasterTemplates.DATASTORE_NAME );
		setJDBC( jdbc );
		setTablePrefix( "ticket" );
		setColumnPrefix( "ticket" );
		setSystemPrefix( "ticket" );
		setMultiClientTablePrefix( "tk" );
		setMultiClientSystemPrefix( "tkxref" );
		setFullFeatured( false );
		setUseCache( false );
		setSupportCheckStructure( true );
		setInitClient( false );
	}


	/**
	 * True if an active authentication plugin config uses the ticket method.
	 */
	public static boolean isActive()
	{
		return getPluginConfig() != null;
	}


	/**
	 * The first active config of method Ticket, or null.
	 */
	static AuthenticationPluginConfig getPluginConfig()
	{
		for ( String name : ConfigDatastore.findAll( AuthenticationPluginConfig.DOCUMENTTYPE ) ) {
			try {
				AuthenticationPluginConfig config = AuthenticationPluginConfig.load( name );
				if ( config != null && config.getActive()
						&& AuthenticationMethod.TICKET.getName().equals( config.getMethod() ) ) {
					return config;
				}
			}
			catch ( Exception ex ) {
				BsmLogger.log( "Cannot read authentication plugin config '" + name + "'", ex );
			}
		}
		return null;
	}

}
