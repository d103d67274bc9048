/*
 * Adapts a ResultRow to the FindRow interface by forwarding field, key, old-link and client-id
 * reads straight to the wrapped row, while carrying the datastore name and document type that the
 * row itself lacks so that a DocumentLink can be built on request.
 */
package com.cyteto.v20.sql.callback;

import com.cyteto.v20.datastore.FindRow;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.sql.ResultRow;

public class FindResultRow implements FindRow {


	private ResultRow row;
	private String datastoreName;
	private String documentType;


	public FindResultRow(
		ResultRow row,
		String datastoreName,
		String documentType ) {

		this.row = row;
		this.datastoreName = datastoreName;
		this.documentType = documentType;

	}


	@Override
	public Value get( String fieldName ) {
		return row.getValue( fieldName );
	}


	@Override
	public Long getPrimaryKey() {
		return row.getPrimaryKey();
	}


	@Override
	public DocumentLink getOldLink() {
		return row.getOldLink();
	}


	@Override
	public String getClientId() {
		return row.getClientId();
	}


	@Override
	public DocumentLink getDocumentLink() {
		// Unboxes the primary key, so a row whose getPrimaryKey returns null throws
		// NullPointerException here rather than yielding a link.
		return new DocumentLink( datastoreName, documentType, row.getPrimaryKey().longValue() );
	}


	@Override
	public Value getValue( String fieldName, byte datatype ) {
		return row.getValue( fieldName, datatype );
	}


}
