package com.cyteto.v20.stateflow;

import com.cyteto.v20.locale.LocalizedString;

/**
 * One state of a state flow: a value of the state field of a document type. The id is that value,
 * the caption its localized form (category "Value.&lt;state field&gt;").
 */
public class State {

	private final String id;
	private final String stateField;


	public State( String stateField, String id ) {
		this.stateField = stateField;
		this.id = id;
	}


	public String getId() {
		return id;
	}


	public LocalizedString getCaption() {
		return new LocalizedString( "Value." + stateField, id );
	}


	@Override
	public boolean equals( Object o ) {
		return o instanceof State && id.equals( ( (State) o ).id ) && stateField.equals( ( (State) o ).stateField );
	}


	@Override
	public int hashCode() {
		return id.hashCode();
	}

}
