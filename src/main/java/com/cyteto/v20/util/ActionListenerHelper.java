package com.cyteto.v20.util;

import com.cyteto.v20.application.ExtendedActionListener;

import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Dispatches action events to methods of a target object by the event's command. The command's
 * first letter is lower-cased to give the method name; the method takes the event and the event's
 * source (usually the view), e.g. "Save" calls <code>save( ActionEvent, View )</code>. A command
 * with "_" that has no such method is split at the first "_" and the rest is passed as a third,
 * String argument: "Report_xls" calls <code>report( ActionEvent, View, "xls" )</code>.
 * <p>
 * Commands the target has no method for go to the fallback, if one was given: to its
 * actionPerformed if it is an action listener, else to its methods in the same way. Other commands
 * are ignored.
 */
public class ActionListenerHelper implements ExtendedActionListener, Serializable {

	private static final long serialVersionUID = 1L;

	private final Object target;

	private final Object fallback;


	public ActionListenerHelper( Object target ) {
		this( target, null );
	}


	public ActionListenerHelper( Object target, Object fallback ) {
		this.target = target;
		this.fallback = fallback;
	}


	@Override
	public void actionPerformed( ActionEvent actionEvent ) throws Exception {
		handle( actionEvent );
	}


	/**
	 * Calls the method of the target that the event's command names; exceptions of that method are
	 * passed on unwrapped.
	 */
	public void handle( ActionEvent actionEvent ) throws Exception {
		if( dispatch( target, actionEvent ) ) {
			return;
		}
		if( fallback instanceof ExtendedActionListener ) {
			( (ExtendedActionListener) fallback ).actionPerformed( actionEvent );
		}
		else if( fallback != null ) {
			dispatch( fallback, actionEvent );
		}
	}


	/**
	 * @return false if the object has no method for the command
	 */
	private static boolean dispatch( Object object, ActionEvent actionEvent ) throws Exception {
		String command = actionEvent.getActionCommand();
		if( command == null || command.isEmpty() ) {
			return false;
		}
		Object source = actionEvent.getSource();
		Method method = find( object, methodName( command ), source, false );
		Object[] arguments = new Object[] { actionEvent, source };
		if( method == null ) {
			int separator = command.indexOf( '_' );
			if( separator <= 0 ) {
				return false;
			}
			method = find( object, methodName( command.substring( 0, separator ) ), source, true );
			if( method == null ) {
				return false;
			}
			arguments = new Object[] { actionEvent, source, command.substring( separator + 1 ) };
		}
		try {
			// Public methods of a class that is not public themselves need this to be called.
			method.setAccessible( true );
			method.invoke( object, arguments );
		}
		catch( InvocationTargetException ex ) {
			Throwable cause = ex.getCause();
			if( cause instanceof Exception ) {
				throw (Exception) cause;
			}
			if( cause instanceof Error ) {
				throw (Error) cause;
			}
			throw ex;
		}
		return true;
	}


	private static String methodName( String command ) {
		return Character.toLowerCase( command.charAt( 0 ) ) + command.substring( 1 );
	}


	/**
	 * Finds a public method (name, ActionEvent, type of source) or, with parameter, (name,
	 * ActionEvent, type of source, String).
	 */
	private static Method find( Object object, String name, Object source, boolean parameter ) {
		for( Method method : object.getClass().getMethods() ) {
			if( !method.getName().equals( name ) ) {
				continue;
			}
			Class<?>[] types = method.getParameterTypes();
			if( types.length != ( parameter ? 3 : 2 ) ) {
				continue;
			}
			if( !types[0].isAssignableFrom( ActionEvent.class ) ) {
				continue;
			}
			if( types[1].isPrimitive() || ( source != null && !types[1].isInstance( source ) ) ) {
				continue;
			}
			if( parameter && !types[2].isAssignableFrom( String.class ) ) {
				continue;
			}
			return method;
		}
		return null;
	}

}
