package com.cyteto.v20.gui;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple change tracker. An instance can be used to find out whether a view
 * has been changed by the user
 */
public class ViewChangeState {

	private final View view;
	private Map<String, Value> checkpoint = new HashMap<String, Value>();
	private Map<String, Value> userChanges = new HashMap<String, Value>();
	
	
	public ViewChangeState( View view ) {
		this.view = view;
	}
	
	/**
	 * Set the checkpoint
	 */
	public void setCheckpoint() {
		// The checkpoint map is never cleared, so names that have left the document keep their old
		// checkpoint value. Null fields are skipped, so a later non-null user value for them
		// counts as a change.
		Document document = view.getDocument();
		for ( int i = 0; i < document.size(); i++ ) {
			String name = document.getName( i );
			Value value = document.get( name );
			if ( value != null ) {
				checkpoint.put( name, new Value( value ) );
			}
		}
	}

	
	public void trackUserChange( String name, Value value ) {
		// Only the latest value per name is kept; a change that is reverted before the check
		// counts as no change.
		userChanges.put( name, new Value( value ) );
	}
	
	
	/**
	 * True on the first tracked field that differs from its checkpoint.
	 */
	public boolean wasChangedByUser() {
		for ( Map.Entry<String, Value> entry : userChanges.entrySet() ) {
			String name = entry.getKey();
			Value value = entry.getValue();
			if ( !J.equal( value, checkpoint.get( name ) ) ) {
				return true;
			}
		}
		return false;
	}
	
	
}
