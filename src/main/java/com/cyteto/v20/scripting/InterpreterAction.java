package com.cyteto.v20.scripting;

import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.locale.Loc;

/**
 *  Opens the Script Interpreter window if the user has access
 */
public class InterpreterAction extends GeneralAction {

	@Override
	public void perform (Object source) {
		// The window opens only when InterpreterTimelineAction grants access; otherwise an
		// access-denied message is shown.
		if (InterpreterTimelineAction.hasAccess (application)) application.getInterpreter ().runWindow ();
		else application.showMessage (Loc.access ("Access denied"));
	}

}
