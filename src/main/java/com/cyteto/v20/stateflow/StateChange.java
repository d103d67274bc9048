package com.cyteto.v20.stateflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The changes a state flow allows from one state: the states a document in the source state may
 * be moved to.
 */
public class StateChange {

	private final StateFlow stateFlow;
	private final State source;
	private final List<State> targetStates = new ArrayList<State>();


	public StateChange( StateFlow stateFlow, State source ) {
		this.stateFlow = stateFlow;
		this.source = source;
	}


	public void addTargetState( State state ) {
		if ( !targetStates.contains( state ) ) {
			targetStates.add( state );
		}
	}


	public State getSource() {
		return source;
	}


	public Collection<State> getTargetStates() {
		return targetStates;
	}


	public StateFlow getStateFlow() {
		return stateFlow;
	}

}
