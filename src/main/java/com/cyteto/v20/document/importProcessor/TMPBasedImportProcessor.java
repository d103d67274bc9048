package com.cyteto.v20.document.importProcessor;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.MappingEnabledDatastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.mapping.TemplateMappingEntity;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessorException;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base class for Document-Import-Processing.
 * <br>
 * For each entity to be imported, a mapping of this entity to another Datastore must exist. Furthermore,
 * mapping-entities from Documents in both Datastores have to be unambiguous so that it is possible to either update an
 * existing Document in the default Datastore or add a new one.
 * 
 */
public abstract class TMPBasedImportProcessor implements DocumentImportProcessor, RuntimeEnvironment {

	/**
	 * Set by startImport and cleared only by stopImport. If an import never calls stopImport,
	 * every later start is refused.
	 */
	private boolean isRunning = false;

	protected Datastore defaultDatastore;

	protected MappingEnabledDatastore importDatastore;

	public Logger logger;

	protected TemplateMappingProcessor mappingProc;

	protected Document customDoc;

	protected Document identifiedDoc;

	public TMPBasedImportProcessor( Datastore defaultDatastore, MappingEnabledDatastore importDatastore, Logger logger ) {

		// The logger is registered on the import datastore's mapping processor before any field is
		// set, so importDatastore must be non-null.
		importDatastore.getTemplateMappingProcessor().setLogger( getClass(), logger );
		this.defaultDatastore = defaultDatastore;
		this.importDatastore = importDatastore;
		this.logger = logger;
	}

	/**
	 * Only sets the running flag and does not import anything. A second call before stopImport
	 * throws and logs the error.
	 */
	public void startImport() throws ImportException {

		if ( isRunning ) {

			throw new ImportException( logger, new LocalizedString( "LdapImport", "An import process is already running. Please try again later." ) );
		} else {

			isRunning = true;
		}
	}

	/**
	 * Marks the import-process as no longer running.
	 */
	public void stopImport() {
		isRunning = false;
	}

	/**
	 * Main import-method. Will iterate through the mapping-entities to query all Documents that should be imported. Then it will
	 * check whether the Document already exists in the Default-Datastore in order to update it. Otherwise, a new
	 * Document will be created.
	 * 
	 * @throws ImportException
	 */
	protected void updateOrAdd() throws ImportException {

		// Reread on each run and exposed through getTemplateMappingProcessor, so mapping actions
		// see the processor of the current run.
		mappingProc = importDatastore.getTemplateMappingProcessor();

		List orderedEntities = mappingProc.getMappingEntities();

		Iterator i = orderedEntities.iterator();

		while ( i.hasNext() ) {

			TemplateMappingEntity entity = (TemplateMappingEntity)i.next();

			Query q = new Query();
			q.addType( entity.getDefaultDSTemplateName() );
			// All default documents of this template are loaded once per entity and then matched
			// in memory against each custom document.
			CollectionDocument allProjectile = defaultDatastore.query( q );

			q = new Query();
			q.setDocumentType( entity.getCustomDSTemplateName() );
			CollectionDocument allCustom = importDatastore.query( q );

			Iterator j = allCustom.toList().iterator();

			while ( j.hasNext() ) {

				// customDoc and identifiedDoc are fields because mapping actions read them through
				// this RuntimeEnvironment while the action runs.
				this.customDoc = (Document)j.next();
				// Reset so that a match from the previous document is never seen by this one's
				// actions.
				this.identifiedDoc = null;

				try {
					this.identifiedDoc = mappingProc.findDefaultDSDocument( customDoc, allProjectile );
				} catch ( TemplateMappingProcessorException e1 ) {
					logger.error( "Error while trying to identify Document: " + customDoc.toString() );
					// A document that cannot be identified is skipped rather than treated as new,
					// so no document is added for it.
					continue;
				} // try
				if ( identifiedDoc == null ) {

					// insert a new Document.

					Document newProjectileDoc = null;

					try {

						newProjectileDoc = entity.getMappingAction( "addDefault" ).executeAction( this );

					} catch ( TemplateMappingProcessorException e2 ) {
						logger.error( "Mapping-Error on Document: " + customDoc.toString() );
						continue;
					} // try

					DocumentValidity validity = newProjectileDoc.getValidity( true );

					try {

						// Only a validity above 1 blocks the save. A null validity, or a validity
						// of 0 or 1, lets the document be saved.
						if ( validity != null && validity.getValidity() > 1 ) {

							logger.error( "Document cannot be saved because of validity error:\n" + newProjectileDoc.debug() );

							continue;

						}

						newProjectileDoc.save( false, false );

						logger.info( "A new Document has been successfully created in Projectile:\n" + newProjectileDoc.debug() );

					} catch ( BsmException e ) {
						logger.error( "Error while saving Document in Projectile: " + newProjectileDoc.toString() );
						continue;
					}

				} else {

					// update existing Document

					boolean updated = false;

					try {

						// Counts as updated only when the action returns a document. A mapping
						// error leaves updated false, so nothing is saved.
						updated = entity.getMappingAction( "updateDefault" ).executeAction( this ) != null;

					} catch ( TemplateMappingProcessorException e2 ) {

						logger.error( "Error while mapping Document:\n" + customDoc.debug() );

					} // try

					if ( updated ) {

						try {

							identifiedDoc.save( true );

							logger.info( "\n\nDocument " + identifiedDoc.toString() + " has been successfully updated:\n" + identifiedDoc.debug() );

						} catch ( BsmException e ) {
							logger.error( "Error while saving Document in Projectile: " + e.toString() + "\n" + identifiedDoc.toString() );
						}
					}

				}

			}

		}

	}

	@Override
	public TemplateMappingProcessor getTemplateMappingProcessor() {
		// Returns null until updateOrAdd has run at least once.
		return mappingProc;
	}

	@Override
	public Document getCustomDocument() {
		return customDoc;
	}

	@Override
	public Document getIdentifiedDocument() {
		return identifiedDoc;
	}

}
