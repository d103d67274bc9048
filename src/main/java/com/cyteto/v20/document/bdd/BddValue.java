/*
 * Serialized form of one document value: a plain value is stored as a single string and a list
 * value (type 7) as repeated string entries. toValue rebuilds a typed Value from these strings
 * using the column types recorded in the head row.
 */
package com.cyteto.v20.document.bdd;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("V")
public class BddValue {
	
	
	// Only one of them
	@XStreamAlias("S")
	private String valueObject;
	
	@XStreamImplicit(itemFieldName="E")
	private List<String> listObject;



	public BddValue( Value value ) {
		
		if ( value != null ) {
		
			// Type 7 is a list of values
			if ( value.getType() == 7 ) {
				listObject = new ArrayList<String>();
				for ( Value entry : value.collectionValue() ) {
					// Null list entries are written as empty strings, e.g. entries a and null
					// become "a" and "".
					listObject.add( J.isNull(entry) ? "" : entry.toString() );
				}
			} else {
				valueObject = value.stringValue();
			}
			
		}
		
	}
	
	
	
	public Value toValue( byte type, byte entryType ) {
		// A value that was null when written comes back as an empty Value of the column type.
		if ( valueObject == null && listObject == null ) {
			return new Value( type );
		} else if ( type == 7 ) {
			ValueList list = new ValueList();
			for ( String entry : listObject ) {
				list.add( new Value( entry, entryType ) );
			}
			return new Value( list );
		} else {
			return new Value( valueObject, type );
		}
	}
	


}
