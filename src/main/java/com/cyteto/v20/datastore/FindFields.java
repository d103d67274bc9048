package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the fields a find reads. A FindRow keeps its values by the position of the field
 * here; the datatype of each value comes from the template when the row is read.
 */
public class FindFields {

	private List<String> names = new ArrayList<String>();


	/**
	 * No fields; the datastore adds the key fields of the searched template.
	 */
	public FindFields() {
	}


	/**
	 * The one field of the document's type.
	 */
	public FindFields( Document document, String fieldName ) {
		names.add( fieldName );
	}


	/**
	 * A field already present is not added again. The type is that of the template field; the
	 * row is typed when it is read.
	 */
	public void add( byte type, String name ) {
		if ( ! contains( name ) ) {
			names.add( name );
		}
	}


	public boolean contains( String name ) {
		return names.contains( name );
	}


	/**
	 * The position of the field, or -1 if it is not among the fields.
	 */
	public int find( String name ) {
		return names.indexOf( name );
	}


	public int size() {
		return names.size();
	}


	/**
	 * Puts the given fields first, in the given order. The other fields follow in their previous
	 * order; names that are not among the fields are ignored.
	 */
	public void reorder( List<String> order ) {
		List<String> newNames = new ArrayList<String>();
		for ( String name : order ) {
			if ( contains( name ) && ! newNames.contains( name ) ) {
				newNames.add( name );
			}
		}
		for ( String name : names ) {
			if ( ! newNames.contains( name ) ) {
				newNames.add( name );
			}
		}
		names = newNames;
	}

}
