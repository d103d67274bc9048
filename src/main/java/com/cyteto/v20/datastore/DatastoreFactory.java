package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.datastore.ldap.LdapDatastore;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.sql.DataSourcePool;

import java.sql.SQLException;

/**
 * Creates the datastores of an application from their configurations. The kind of datastore is
 * chosen by the configured type.
 */
public class DatastoreFactory implements ServerComponent {

	private JdbcConfigurationContainer jdbcConfigurations;

	private EncodingManager encodingManager;

	private DocumentPoolConfig documentPoolConfig;

	private EncryptionManager encryptionManager;


	public DatastoreFactory( JdbcConfigurationContainer jdbcConfigurations,
			EncodingManager encodingManager,
			DocumentPoolConfig documentPoolConfig,
			EncryptionManager encryptionManager ) {
		this.jdbcConfigurations = jdbcConfigurations;
		this.encodingManager = encodingManager;
		this.documentPoolConfig = documentPoolConfig;
		this.encryptionManager = encryptionManager;
	}


	/**
	 * Creates a new datastore for the application.
	 *
	 * @throws ClassNotFoundException if no SQL dialect or, for a generic datastore, no class of
	 *         the configured name exists
	 * @throws ReflectiveOperationException if a generic datastore class cannot be instantiated
	 */
	public Datastore createDatastore( DatastoreConfiguration config, Application application )
		throws ReflectiveOperationException {

		DatastoreType type = config.getType() == null ? DatastoreType.SQL : config.getType();
		switch ( type ) {
			case XML:
				return new XMLDatastore( application, config, documentPoolConfig );
			case CSV:
				return new CSVDatastore( application, config, documentPoolConfig );
			case FIXEDLENGTH:
				return new FixedLengthDatastore( application, config, documentPoolConfig );
			case MEMORY:
				return new MemoryDatastore( application, config, documentPoolConfig );
			case LDAP:
				return new LdapDatastore( application, config, documentPoolConfig );
			case GENERIC:
				// The configured class must offer the constructor of GenericDatastore that takes
				// application, configuration and pool configuration; a "pico:" prefix is dropped.
				String classname = config.getClassname();
				if ( classname.startsWith( "pico:" ) ) {
					classname = classname.substring( "pico:".length() ).trim();
				}
				Class<?> datastoreClass = Class.forName( classname );
				return (Datastore) datastoreClass
					.getConstructor( Application.class, DatastoreConfiguration.class, DocumentPoolConfig.class )
					.newInstance( application, config, documentPoolConfig );
			default:
				// The template mapping (MappingEnabledSQLDatastore) stays out of the build: see the README.
				return new SQLDatastore( application, config, jdbcConfigurations, encodingManager, documentPoolConfig,
					encryptionManager, application, application );
		}
	}


	/**
	 * Creates an SQL datastore from single settings instead of a configuration document. The named
	 * JDBC connection must exist; its data source is set up here.
	 *
	 * @param tablePrefix2 the prefix of the cross reference tables
	 * @param cached if true, loaded documents are kept in the document pool
	 * @param classpath the package names of the document actions; null for the default
	 * @throws SQLException if there is no JDBC connection of that name or its data source fails
	 */
	public Datastore createSQLDatastore( Application application, String name, String JDBC,
			String tablePrefix, String tablePrefix2, String multiClientTablePrefix, String columnPrefix,
			String systemPrefix, String multiClientSystemPrefix, boolean fullFeatured, boolean cached,
			String autoFillDatastore, String templateDirectory, String classpath )
		throws ClassNotFoundException, EncryptionException, SQLException {

		if ( DataSourcePool.getInstance().getDatasource( JDBC, jdbcConfigurations, encryptionManager ) == null ) {
			throw new SQLException( "No jdbc connection named '" + JDBC + "' found for datastore '" + name + "'" );
		}

		SnapshotDatastoreConfiguration config = new SnapshotDatastoreConfiguration( name );
		config.setType( DatastoreType.SQL );
		config.setJDBC( JDBC );
		config.setTablePrefix( tablePrefix );
		config.setXrefPrefix( tablePrefix2 );
		config.setMultiClientTablePrefix( multiClientTablePrefix );
		config.setColumnPrefix( columnPrefix );
		config.setSystemPrefix( systemPrefix );
		config.setMultiClientSystemPrefix( multiClientSystemPrefix );
		config.setFullFeatured( fullFeatured );
		config.setUseCache( cached );
		config.setAutoFillDatastore( autoFillDatastore );
		config.setTemplateDirectory( templateDirectory );
		config.setDocumentActions( classpath );

		return new SQLDatastore( application, config, jdbcConfigurations, encodingManager, documentPoolConfig,
			encryptionManager, application, application );
	}

}
