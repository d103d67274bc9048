/*
 * Builds a view with one button per state the document may be moved to, gathered from the
 * StateFlowManager, plus a Cancel button. The view is its own action listener, so a button press
 * comes back to actionPerformed, which writes the chosen state, saves the document and closes the
 * view.
 */
package com.cyteto.v20.stateflow;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.StringUtils;

import java.awt.event.ActionEvent;

/**
 * Lists the states a document may be moved to and moves it: the chosen state is written into the
 * state field and the document saved.
 */
public class StateChangeDialog extends View implements ExtendedActionListener {

	private final Document target;
	private final StateFlowManager stateFlowManager;


	public StateChangeDialog( StateFlowManager stateFlowManager, Document document ) {
		super( document.getApplication() );
		this.target = document;
		this.stateFlowManager = stateFlowManager;
		setCaption( new LocalizedString( "Menu", "Change state" ).toString( getApplication() ) );
		setActionListener( this );
		build();
	}


	private void build() {
		clear();
		Geometry g = new Geometry( 1, 1, 0, 0 );
		boolean any = false;
		for ( StateChange change : stateFlowManager.getPossibleStateChanges( target ) ) {
			for ( State state : change.getTargetStates() ) {
				// The command carries both the flow's state field and the target state, e.g.
				// State_Status:Done, since flows of one document type can differ in their field.
				addButton( g, state.getCaption().toString( getApplication() ), null, null,
					"actionEvent:State_" + change.getStateFlow().getStateField() + ":" + state.getId() );
				g = g.newLine();
				any = true;
			}
		}
		// Without any target state, only this label and Cancel are shown.
		if ( !any ) {
			addLabel( g, new LocalizedString( "Workflow", "No state change possible" ) );
			g = g.newLine();
		}
		addButton( g, getApplication().getCaption( "Cancel" ), null, null, "actionEvent:Cancel" );
	}


	@Override
	public void actionPerformed( ActionEvent actionEvent ) throws Exception {
		String command = actionEvent.getActionCommand();
		// The part after "State_" is split at the first ':' into field and state, the reverse of
		// the command built in build.
		if ( command.startsWith( "State_" ) ) {
			String change = StringUtils.after( command, "State_" );
			String field = StringUtils.beforeFirst( change, ":" );
			String state = StringUtils.afterFirst( change, ":" );
			target.setValue( field, state );
			target.save( true );
			close();
		}
		else if ( command.equals( "Cancel" ) ) {
			close();
		}
	}

}
