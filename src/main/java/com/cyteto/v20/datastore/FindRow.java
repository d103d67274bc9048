package com.cyteto.v20.datastore;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

/**
 * One result row of a find: the requested fields of a found document, without loading the whole
 * document.
 */
public interface FindRow {

	/**
	 * The value of a requested field.
	 */
	public Value get( String field );

	public Long getPrimaryKey();

	public DocumentLink getOldLink();

	public String getClientId();

	/**
	 * A link to the document the row was read from.
	 */
	public DocumentLink getDocumentLink();

	/**
	 * The value of a field, created empty with the given datatype if the row holds none yet.
	 */
	public Value getValue( String fieldName, byte datatype );

}
