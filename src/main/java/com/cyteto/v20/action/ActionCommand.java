/*
 * Parses, runs and finds icons for action command strings of the form type:command, optionally
 * followed by ?name=value pairs. parse picks the CommandType from the prefix, strips it and splits
 * off the extra params. execute builds a ContextParameters from the source, the extra params and
 * the caller's parameters. It then runs the command as a BeanShell script, a Java GeneralAction
 * class or a Groovy script, and copies the context back into the caller's map. findIcon resolves a
 * datastore and document type from query or create commands and asks the Application for that
 * icon.
 */
package com.cyteto.v20.action;

import bsh.EvalError;

import com.cyteto.bsm.api.action.CommandType;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.datastore.DocumentFinder;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.datastore.idql.IdqlQueryManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.scripting.bsh.BshUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;
import com.cyteto.v20.scripting.groovy.GroovyUtils;
import com.cyteto.v20.scripting.groovy.GroovyWrapper;
import com.cyteto.v20.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * javascript: is default.
 */
public class ActionCommand {
	
	
	/**
	 * Public and mutable; getCommandType returns it for any string without a known prefix.
	 */
	public static CommandType defaultType = CommandType.javascript;
	
	
	
	/**
	 * Checks the trimmed string against each CommandType name followed by a colon, in enum order,
	 * and returns the first match. For example, 'groovy:report.groovy' gives groovy, while
	 * 'report.groovy' falls back to defaultType.
	 */
	public static CommandType getCommandType( String cmd ) {
		cmd = cmd.trim();
		for ( CommandType t : CommandType.values() ) {
			if ( cmd.startsWith( t.name() + ":" ) ) {
				return t;
			}
		}
		return defaultType;
	}
	
	
	
	/**
	 * Only types whose getSupportsExtraParams is true have their text after '?' split into pairs;
	 * for other types any '?' stays inside the command. Pairs without '=' are dropped, and a
	 * repeated key keeps the value put last. When there is no '?', extraParams stays null.
	 */
	public static ActionCommand parse( String cmd ) {
		CommandType type = getCommandType( cmd );
		
		if ( cmd.startsWith( type.name() + ":" ) ) {
			cmd = J.after( cmd, type.name() + ":" ).trim();
		}
		
		Map<String,String> extraParams = null;
		if ( type.getSupportsExtraParams() ) {
			if ( cmd.indexOf( '?' ) != -1 ) {
				extraParams = new HashMap<String,String>();
				String params = J.afterFirst( cmd, "?" );
				cmd = J.beforeFirst( cmd, "?" );
				for ( String paramPair : J.tokenize( params, "&" ) ) {
					if ( paramPair.indexOf( '=' ) != -1 ) {
						extraParams.put( 
							J.beforeFirst( paramPair, "=" ), 
							J.afterFirst( paramPair, "=" ) );
					}
				}
			}
		}
		
		return new ActionCommand( type, cmd, extraParams );
	}

	
	
	private CommandType type;
	private String command;



	/**
	 * Throws RuntimeException when extra params reach a type that does not support them. parse
	 * never trips this because it builds params only for supporting types, but direct callers can.
	 */
	public ActionCommand( CommandType type, String command, Map<String,String> extraParams ) {
		this.type = type;
		this.command = command;
		this.extraParams = extraParams;
		if ( ! J.isEmpty( extraParams ) ) {
			if ( ! type.getSupportsExtraParams() ) {
				throw new RuntimeException( "Extra params are not supported for type " + type );
			}
		}
	}



	public CommandType getType() {
		return type;
	}
	
	
	/**
	 * This initializer runs before the constructor body, which then overwrites the map with its
	 * argument, so the field can hold null after construction.
	 */
	private Map<String,String> extraParams = new HashMap<String, String>();
	
	
	
	public String getCommand() {
		return command;
	}
	
	
	
	/**
	 * Rebuilds the type:command form without the extra params, so formatting a parsed command that
	 * had '?' pairs drops them.
	 */
	public String format() {
		return type.name() + ":" + command;
	}
	
	
	
	@Override
	public String toString() {
		return format();
	}
	
	
	
	/**
	 * Runs without caller parameters, so no context values are copied back.
	 */
	public void execute( Application application, java.lang.Object source ) 
		throws EvalError, ClassNotFoundException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, IOException {
		
		execute( application, source, null );
		
	}
	
	
	
	/**
	 * Only bshclass, java and groovy are run; every other type, including the default javascript,
	 * throws RuntimeException after the context has been built. Script paths for bshclass and
	 * groovy are resolved under scripts/ by Fullname.fullname.
	 */
	public void execute( Application application, java.lang.Object source, Map<String, java.lang.Object> parameters ) throws EvalError, ClassNotFoundException, InstantiationException, IllegalAccessException, IOException, IllegalArgumentException, InvocationTargetException {
		
		ContextParameters context = createContext( application, source, parameters );
		
		if ( type == CommandType.bshclass ) {
			String filename = Fullname.fullname( "scripts/" + command );
			BshUtils.runAsClass( new File(filename), context );
		}
		else if ( type == CommandType.java ) {
			Class<?> c = Class.forName( command );
			// The class needs an accessible no-arg constructor and must implement GeneralAction.
			// init and setContext run before perform, so the action has the application and
			// context when it acts.
			GeneralAction generalAction = (GeneralAction) c.newInstance();
			generalAction.init( application );
			generalAction.setContext( context );
			generalAction.perform( source );
		}
		else if ( type == CommandType.groovy ) {
			String filename = Fullname.fullname( "scripts/" + command );
			String program = FileUtils.readFile( filename ).toString();
			GroovyWrapper compiledProgram = GroovyUtils.compile( program );
			compiledProgram.run( context );
		}
		else {
			throw new RuntimeException( "Execute does not yet support action type " + type );
		}
		
		// Copy the resulting context values back to the caller's parameters
		if ( context != null && parameters != null ) {
			// This puts into the very map passed in, so an unmodifiable caller map throws here
			// after the command has already run.
			for ( String name : context.getNames() ) {
				parameters.put( name, context.get( name ) );
			}
		}
		
	}
	
	
	
	/**
	 * Picks the ContextParameters constructor by source type: a View or a Document gets its own
	 * constructor, and null or any other object falls back to the application. Extra params are
	 * put before the caller's parameters, so on a name clash the caller's value is put last.
	 */
	private ContextParameters createContext( Application application, java.lang.Object source, Map<String,java.lang.Object> parameters ) {
		ContextParameters context = null;
		if (source == null) {
			context = new ContextParameters(application);
		} else if (source instanceof View) {
			context = new ContextParameters((View) source);
		} else if (source instanceof Document) {
			context = new ContextParameters((Document) source);
		} else {
			context = new ContextParameters(application);
		}
		context.setSource(source);
		for ( Map.Entry<String,String> e : J.iterable( extraParams ) ) {
			context.put( 
				e.getKey(), 
				e.getValue() );
		}
		for ( Map.Entry<String,java.lang.Object> e : J.iterable( parameters ) ) {
			context.put( 
				e.getKey(), 
				e.getValue() );
		}
		return context;
	}
	

	
	public static String findIcon( Application a, String cmd ) {
		ActionCommand actionCommand = ActionCommand.parse( cmd );
		return findIcon( a, actionCommand ); 
	}
	
	
	
	/**
	 * Returns null when the type has nothing to resolve, when a named finder or query is missing
	 * or has no document type, or on a parse error. Only the idql branch logs that error. A
	 * missing datastore name means Default.
	 */
	public static String findIcon( Application a, ActionCommand actionCommand ) {
		if ( actionCommand.getType() == CommandType.namedidql ) {
			try {
				DocumentFinder finder = IdqlQueryManager.getInstance( a ).get( actionCommand.getCommand() );
				if ( finder == null ) {
					return null;
				}
				String dsName = finder.getDatastore();
				String type = finder.getDocumentType();
				if ( type == null ) {
					return null;
				}
				if ( dsName == null ) {
					return a.getIcon( "Default", type );
				}
				else {
					return a.getIcon( dsName, type );
				}
			} catch ( ParseException e ) {
				return null;
			}
		} 
		else if ( actionCommand.getType() == CommandType.namedquery ) {
			// Named queries are looked up under the application's client id.
			QueryManager qm = QueryManager.getInstance( a );
			Query query = qm.getQuery( a.getClientId(), actionCommand.getCommand() );
			if ( query != null ) {
				String dsName = query.getDatastore();
				String type = query.getDocumentType();
				if ( type != null ) {
					if ( dsName == null ) {
						return a.getIcon( "Default", type );
					}
					else {
						return a.getIcon( dsName, type );
					}
				}
			}
		} 
		else if ( actionCommand.getType() == CommandType.idql ) {
			try {
				Query idqlQuery = QueryManager.parse( actionCommand.getCommand(), a, false );
				if ( idqlQuery.getType() == null ) {
					return null;
				}
				String dsName = "Default";
				if ( J.notNull( idqlQuery.getDatastore() ) ) {
					dsName = idqlQuery.getDatastore();
				}
				return a.getIcon( dsName, idqlQuery.getType() );
			} 
			catch ( ParseException e ) {
				a.log( e, "Idql error in menu entry: " + actionCommand );
				return null;
			}
		}
		else if ( actionCommand.getType() == CommandType.create ) {
			// A command containing a dot is split into datastore and type with J.beforeFirst and
			// J.afterFirst; without a dot, the whole command is the type, looked up in Default.
			String docType = actionCommand.getCommand();
			String datastore = "Default";
			if ( docType.indexOf( '.' ) != -1 ) {
				datastore = J.beforeFirst( docType,  "." );
				docType = J.afterFirst( docType, "." );
			}
			return a.getIcon( datastore, docType );
		}
		else {
			return null;
		}
		// Reached only from the namedquery branch when no icon could be resolved.
		return null;
	}
	
}
