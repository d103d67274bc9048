package com.cyteto.v20.gui.gui5.buffer;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The field values of a document at one moment. Comparing two snapshots gives the fields that
 * changed in between and must be sent to the client again.
 */
public class DocumentSnapshot {

	/**
	 * Copies of the values by field name.
	 */
	private final Map<String,Value> values = new LinkedHashMap<>();


	public DocumentSnapshot( Document document ) {
		for ( String name : document.names() ) {
			Value value = document.getValue( name );
			values.put( name, value == null ? null : new Value( value ) );
		}
	}


	/**
	 * Returns the fields whose value differs from the older snapshot; without an older snapshot
	 * all fields count as changed. A field that the client committed with exactly the value it has
	 * now is left out, because the client shows it already.
	 */
	public Collection<String> getChangedFields( DocumentSnapshot older, Map<String,Value> committed ) {
		Collection<String> changed = new ArrayList<>();
		for ( Map.Entry<String,Value> entry : values.entrySet() ) {
			String name = entry.getKey();
			Value current = entry.getValue();
			if ( older == null || !older.values.containsKey( name ) || !same( older.values.get( name ), current ) ) {
				if ( committed == null || !committed.containsKey( name ) || !same( committed.get( name ), current ) ) {
					changed.add( name );
				}
			}
		}
		return changed;
	}


	/**
	 * Forgets a field, so it counts as changed in the next comparison.
	 */
	public void remove( String name ) {
		values.remove( name );
	}


	private static boolean same( Value a, Value b ) {
		if ( a == null || b == null ) {
			return a == b;
		}
		return a.getType() == b.getType() && J.equal( a, b );
	}

}
