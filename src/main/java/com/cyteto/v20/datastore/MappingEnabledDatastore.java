package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.mapping.processor.TemplateMappingProcessor;

/**
 * A datastore whose documents are mapped to and from the documents of the default datastore by a
 * template mapping processor.
 */
public interface MappingEnabledDatastore extends Datastore {

	/**
	 * Loads the document of this datastore that corresponds to the given document of the default
	 * datastore and maps its data into that document.
	 */
	public void load( Document defaultDSDocument, TemplateMappingProcessor mappingProcessor ) throws DatastoreException;

	/**
	 * Loads the one document that matches the given document in all its set fields.
	 */
	public void loadByAttributes( Document document ) throws DataNotFoundException;

	public TemplateMappingProcessor getTemplateMappingProcessor();

}
