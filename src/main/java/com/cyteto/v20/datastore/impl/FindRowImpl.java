/*
 * Keeps one search-result row as an array of values, each stored at the index FindFields gives for
 * its field. The link to the source document is rebuilt from the key fields' values, using the
 * datastore and type given at construction. Primary key, old link and client id are not held and
 * come back null.
 */
package com.cyteto.v20.datastore.impl;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.datastore.FindFields;
import com.cyteto.v20.datastore.FindRow;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;

import java.util.List;

public class FindRowImpl implements FindRow {
	
	
	
	private Value[] values;
	private FindFields fields;
	private String datastoreName;
	private String documentType;
	private List<DocumentField> keyFields;
	
	
	public
	FindRowImpl( 
			FindFields fields, 
			String datastoreName,
			String documentType,
			List<DocumentField> keyFields ){
		
		// Sized once from the field list; every slot starts as null until getValue fills it.
		values = new Value[fields.size()];
		this.fields = fields;
		
		this.datastoreName = datastoreName;
		this.documentType = documentType;
		this.keyFields = keyFields;
		
	}

	
	
	@Override
	public Value get(String field) {
		
		return values[find(field)];
		
	}

	
	
	private
	int
	find( String field ){
		
		return fields.find(field);
		
	}
	
	
	
	@Override
	public Long getPrimaryKey(){
		
		return null;
		
	}
	
	
	@Override
	public DocumentLink getOldLink(){
		
		return null;
		
	}
	
	
	
	@Override
	public String getClientId(){
		
		return null;
		
	}
	
	
	
	@Override
	public DocumentLink getDocumentLink(){
		
		Value[] keys = new Value[keyFields.size()];
		int i=0;
		
		for ( DocumentField field : keyFields ){
			
			// Key values are collected in keyFields order, which sets the order of keys in the
			// link; a key slot not yet filled contributes null.
			keys[i++] = this.get(field.getName());
			
		}
		
		return new DocumentLink(datastoreName, documentType, keys);
		
	}
	
	
	
	@Override
	public Value getValue( String name, byte datatype ){
		
		Value value;
		int index;
		
		value = get(name);
		index = find(name);
		
		// A missing value is created as a new Value of the requested datatype and stored in the
		// row, so later get calls for the same field return that same object.
		if ( value==null ){
			value = new Value(datatype);
			values[index] = value;
		}
		
		return value;
		
	}
	
	
	
	@Override
	public String
	toString(){

		return StringList.toString(values, ", ");

	}
	

}
