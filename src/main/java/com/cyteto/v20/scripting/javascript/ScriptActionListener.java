package com.cyteto.v20.scripting.javascript;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.scripting.Interpreter;

import java.awt.event.ActionEvent;

/**
 * Action listener whose handling is a JavaScript. The script sees the event as "event", the
 * application as "application" and, for events of a view, the view as "view".
 */
public class ScriptActionListener implements ExtendedActionListener {

	private final Application application;
	private final String code;

	public ScriptActionListener (Application application, String code) {
		this.application = application;
		this.code = code;
	}

	@Override
	public void actionPerformed (ActionEvent actionEvent) throws Exception {
		Interpreter interpreter = application.getInterpreter ();
		interpreter.start ();
		try {
			interpreter.exportObject ("event", actionEvent);
			interpreter.exportObject ("application", application);
			if (actionEvent.getSource () instanceof View) interpreter.exportObject ("view", actionEvent.getSource ());
			interpreter.run ("ScriptActionListener", code, null);
		}
		finally {
			interpreter.stop ();
		}
	}
}
