/*
 * Presents a Document as a FindRow. Field reads, primary key, old link and client id are forwarded
 * to the document, and the link is built from the whole document. The add methods write by field
 * index into that same document, so later reads see the new values.
 */
package com.cyteto.v20.datastore.impl;

import com.cyteto.v20.datastore.FindRow;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

public class FindRowAdapter implements FindRow {

	
	
	private Document document;
	

	public FindRowAdapter( Document document ){
		
		this.document = document;
		
	}
	
	
	
	public
	void
	add( int fieldIndex, String value ){
		
		document.setValue(fieldIndex, value);
		
	}
	
	
	
	public
	void
	add( int fieldIndex, Value value ){
		
		document.setValue(fieldIndex, value);
		
	}
	
	
	
	@Override
	public Value get( String field ){
		
		return document.get(field);
		
	}
	
	
	
	@Override
	public Long getPrimaryKey(){
		
		return document.getPrimaryKey();
		
	}
	
	
	@Override
	public DocumentLink getOldLink(){
		
		return document.getOldLink();
		
	}
	
	
	
	@Override
	public String getClientId(){
		
		return document.getClientId();
		
	}
	
	
	
	@Override
	public DocumentLink getDocumentLink(){
		
		return new DocumentLink(document);
		
	}
	
	
	
	@Override
	public Value getValue( String fieldName, byte datatype ){
		
		// The datatype argument is ignored; the value comes straight from the document by field
		// name.
		return document.getValue(fieldName);
		
	}
	
	
	
}
