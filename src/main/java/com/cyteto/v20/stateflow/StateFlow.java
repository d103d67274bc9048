package com.cyteto.v20.stateflow;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The states of a document type and the allowed changes between them, read from a "StateFlow"
 * document of the "WorkflowConfig" datastore: "DocumentType", "StateField", "Transitions" (a list
 * of "From->To" texts) and optional message patterns for the ballots of a state workflow ("$" plus
 * field name is replaced by the field's value).
 */
public class StateFlow {

	private final String name;
	private final String documentType;
	private final String stateField;
	private final LocalizedString shortMessagePattern;
	private final LocalizedString longMessagePattern;
	private final Map<String, StateChange> changes = new LinkedHashMap<String, StateChange>();


	public StateFlow( Document document ) {
		name = document.stringValue( "Name" );
		documentType = document.stringValue( "DocumentType" );
		stateField = document.stringValue( "StateField" );
		shortMessagePattern = pattern( document, "ShortMessagePattern" );
		longMessagePattern = pattern( document, "LongMessagePattern" );
		if ( document.hasValue( "Transitions" ) ) {
			ValueList transitions = document.collectionValue( "Transitions" );
			for ( int i = 0; i < transitions.size(); i++ ) {
				String transition = transitions.get( i ).stringValue();
				if ( transition != null && transition.contains( "->" ) ) {
					addTransition( StringUtils.beforeFirst( transition, "->" ).trim(),
						StringUtils.afterFirst( transition, "->" ).trim() );
				}
			}
		}
	}


	private static LocalizedString pattern( Document document, String field ) {
		if ( document.hasValue( field ) && !document.getValue( field ).isNull() ) {
			return new LocalizedString( "StateFlow", document.stringValue( field ) );
		}
		return null;
	}


	private void addTransition( String from, String to ) {
		StateChange change = changes.get( from );
		if ( change == null ) {
			change = new StateChange( this, new State( stateField, from ) );
			changes.put( from, change );
		}
		change.addTargetState( new State( stateField, to ) );
	}


	public String getName() {
		return name;
	}


	public String getDocumentType() {
		return documentType;
	}


	public String getStateField() {
		return stateField;
	}


	/**
	 * The changes from the document's current state; empty when the flow has none from there.
	 */
	public Collection<StateChange> getPossibleStateChanges( Document document ) {
		Collection<StateChange> result = new ArrayList<StateChange>();
		if ( stateField != null && document.hasValue( stateField ) ) {
			StateChange change = changes.get( document.stringValue( stateField ) );
			if ( change != null ) {
				result.add( change );
			}
		}
		return result;
	}


	public LocalizedString getShortMessagePattern() {
		return shortMessagePattern;
	}


	public LocalizedString getLongMessagePattern() {
		return longMessagePattern;
	}

}
