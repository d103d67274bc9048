/*
 * Adds template mapping on top of the SQL datastore: a mapping processor turns a document from the
 * default datastore into a query document. That query document is filled from this store by an
 * attribute query that must match exactly one entry, and an update action then writes the values
 * back into the default datastore document. The processor field is built lazily from the
 * configured path, so each entry point calls init first.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.mapping.action.Action_UpdateDefaultDSDocument;
import com.cyteto.v20.document.mapping.action.MappingActionExecuter;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;
import com.cyteto.v20.document.mapping.processor.XMLConfiguredTemplateMappingProcessor;
import com.cyteto.v20.locale.encoding.EncodingManager;

/**
 * SQL datastore that supports template mapping.
 */
public class MappingEnabledSQLDatastore extends SQLDatastore implements MappingEnabledDatastore {

	private static final long serialVersionUID = 1L;

	private TemplateMappingProcessor mappingProcessor;

	private String mappingProcPath;

	public MappingEnabledSQLDatastore( Application application,
									   DatastoreConfiguration config,
									   JdbcConfigurationContainer jdbcConfigurations,
									   EncodingManager encodingManager,
									   DocumentPoolConfig poolConfig,
									   EncryptionManager encryptionManager ) throws ClassNotFoundException {
		super( application, config,jdbcConfigurations, encodingManager, poolConfig, encryptionManager, application, application );
		this.mappingProcPath = config.getMappingProcessorConfigPath();
	}

	/**
	 * Lazy creation; the null check means the processor is built once per instance and later calls
	 * return at once.
	 */
	private void init() {
		if (mappingProcessor != null)
			return;
		mappingProcessor = new XMLConfiguredTemplateMappingProcessor( mappingProcPath, application.getDefaultDatastore(), this );
	}

	@Override
	public void load( Document defaultDSDocument, TemplateMappingProcessor mappingProcessor ) throws DatastoreException {
		init();
		// The passed processor prepares the query document, loadByAttributes fills it in place,
		// and the action then copies its values into defaultDSDocument.
		Document ldapDoc = mappingProcessor.prepareCustomDSDocumentQuery( defaultDSDocument );
		loadByAttributes( ldapDoc );
		MappingActionExecuter action = new Action_UpdateDefaultDSDocument( ldapDoc, defaultDSDocument, mappingProcessor );
		action.execute();

	}

	@Override
	public void loadByAttributes( Document ldapDoc ) throws DataNotFoundException{
		init();
		Query q = Query.buildQueryFromDocument( ldapDoc );
		CollectionDocument result = query( q );

		// Zero matches and several matches are both treated as not found, so a query hitting two
		// entries throws rather than picking one.
		if (result.getDocumentCount() != 1)
			throw new DataNotFoundException( ldapDoc );

		ldapDoc.cloneFrom( result.getDocument( 0 ), true, false, false );
	}

	@Override
	public TemplateMappingProcessor getTemplateMappingProcessor() {
		init();
		return this.mappingProcessor;
	}

}
