package com.cyteto.v20.application;

import com.cyteto.v20.scripting.CompiledScript;
import com.cyteto.v20.scripting.bsh.CompiledBshScript;
import com.cyteto.v20.util.exception.ExceptionFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * An application-wide action prepared once by Application.compileAction and performed any number
 * of times. Its parts run in the order they were added, each the same way
 * Application.performAction( String, Object ) runs the text it was made from.
 */
public class CompiledAction {


	private List<Object> parts = new ArrayList<Object>();


	/**
	 * An "actionEvent:" part, performed as document action on the current document.
	 */
	public void add( String actionEvent ) {
		parts.add( actionEvent );
	}


	public void add( GeneralAction generalAction ) {
		parts.add( generalAction );
	}


	public void add( CompiledBshScript bshScript ) {
		parts.add( bshScript );
	}


	/**
	 * A script that failed to load (null) is skipped.
	 */
	public void add( CompiledScript compiledScript ) {
		if ( compiledScript != null )
			parts.add( compiledScript );
	}


	/**
	 * An empty action does nothing. As in performAction, errors of a GeneralAction are handled by
	 * ExceptionFormatter and the remaining parts still run.
	 */
	public void execute( Application application, Object source ) throws Exception {
		for ( Object part : parts ) {
			if ( part instanceof String ) {
				application.logInfo( "Action " + part );
				application.performDocumentAction( application.getCurrentDocument(), (String) part );
			}
			else if ( part instanceof GeneralAction ) {
				try {
					( (GeneralAction) part ).perform( source );
				} catch ( Exception ex ) {
					ExceptionFormatter.handle( ex );
				}
			}
			else if ( part instanceof CompiledBshScript ) {
				( (CompiledBshScript) part ).execute( application, source );
			}
			else {
				application.getInterpreter().execute( (CompiledScript) part, source );
			}
		}
	}


}
