/*
 * Helpers that unwrap, describe and print exceptions from the platform and from embedded script
 * and template engines. findRootCause follows wrapper-specific accessors until no deeper cause
 * remains, while getCause and getRootCause take the plainer getCause path. describe and
 * getLocalizedMessage build user-facing text from a root cause, drawing captions from a Translator
 * when one is given, and translateParseException rewrites parser messages the same way.
 * getStackTrace and getFullStackTrace render traces as strings.
 */
package com.cyteto.v20.util.exception;

import bsh.TargetError;

import com.cyteto.v20.application.impl.BsmExceptions;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.workflow.WorkflowException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

import org.apache.velocity.exception.MethodInvocationException;
import org.mozilla.javascript.WrappedException;

public class ExceptionUtils {
	

	public static LocalizedString describe( Throwable ex )
	{
		LocalizedString description = new LocalizedString(null,"");
		
		// The root cause is described, not the exception passed in, so wrappers contribute no text
		// of their own.
		ex = findRootCause( ex );
		
		if ( ex instanceof BsmExceptions
			&& ( ( BsmExceptions ) ex ).getMessageObject() != null )
		{
			description.append( ( ( BsmExceptions ) ex ).getMessageObject() );
		}
		else if ( ex.getMessage() != null )
		{
			// Class.toString gives the form "class a.b.Name", and that text is wrapped under the
			// ExceptionType key.
			String className = ex.getClass().toString();
			description.append( new LocalizedString( "ExceptionType", className ) );
			description.append( new LocalizedString( null, ": " + ex.getMessage() ) );
		}
		else if ( ex.getCause() != null && ex.getCause() != ex )
		{
			// Reached when the root has no message but does have a cause, for example a
			// BsmExceptions whose getRootCause was null. The check against ex itself keeps a
			// self-referencing cause from recursing.
			description.append( describe( ex.getCause() ) );
		}
		else
		{
			description.append( new LocalizedString( null, ex.toString() ) );
		}
		
		return description;
	}
	
	
	public static String translateParseException( String message, final Translator translator )
	{
		message = replaceJavaccCaption( message, "Encountered", translator );
		message = replaceJavaccCaption( message, "at line", translator );
		message = replaceJavaccCaption( message, "column", translator );
		// Was expecting one of must be replaced before Was expecting. Otherwise the shorter phrase
		// would rewrite the start of the longer one, and the longer caption would never match.
		message = replaceJavaccCaption( message, "Was expecting one of", translator );
		message = replaceJavaccCaption( message, "Was expecting", translator );
		message = replaceJavaccCaption( message, "after", translator );
		message = replaceJavaccCaption( message, "Lexical error", translator );
		return message;
	}


	private static String replaceJavaccCaption( String message, String phrase, final Translator translator )
	{
		// With no translator, each phrase is replaced by itself, which leaves the message
		// unchanged.
		return StringUtils.replace( message, phrase, translator == null ? phrase : translator.getCaption( "Javacc", phrase ) );
	}
	
	
	/**
	 * Returns the root cause of an exception, unwrapping the various
	 * wrapper exceptions which do not expose their cause via getCause().
	 */
	public static Throwable findRootCause( Throwable ex )
	{
		Throwable rootCause;
		
		if ( ex instanceof BsmExceptions ) {
			rootCause = (( BsmExceptions )ex).getRootCause();
		} else if( ex instanceof InvocationTargetException ) {
			rootCause = ex.getCause();
		} else if( ex.getClass().getCanonicalName().equals( "org.apache.velocity.exception.MethodInvocationException" ) ) {
			rootCause = (( MethodInvocationException)ex).getWrappedThrowable();
		} else if ( ex.getClass().getCanonicalName().equals( "org.mozilla.javascript.WrappedException" ) ) {
			rootCause = (( WrappedException )((Object)ex)).getWrappedException();
		} else if ( ex instanceof WorkflowException ) {
			rootCause = ex.getCause();
		} else if ( ex.getClass().getCanonicalName().equals( "com.opensymphony.workflow.WorkflowException" ) ) {
			rootCause = ex.getCause();
		} else if ( ((Object)ex) instanceof TargetError ) {
			rootCause = (( TargetError )((Object)ex)).getTarget();			
		} else {
			rootCause = ex.getCause();
		}
		
		// Stops when there is no cause or the exception names itself as its cause, so the result
		// is never null for a non-null argument.
		if ( rootCause == null || ex == rootCause ) {
			return ex;
		}
		
        return findRootCause( rootCause );
        
	}
	

	public static Throwable getCause( Throwable ex )
	{
		Throwable cause;
		
		// Takes one step only. Unlike findRootCause, it does not use BsmExceptions.getRootCause or
		// TargetError.getTarget, so those types fall to getCause.
		if ( ex instanceof InvocationTargetException ) {
			cause = ex.getCause();
		} else if( ex.getClass().getCanonicalName().equals( "org.apache.velocity.exception.MethodInvocationException" ) ) {
			cause = (( MethodInvocationException)ex).getWrappedThrowable();
		} else if ( ex.getClass().getCanonicalName().equals( "org.mozilla.javascript.WrappedException" ) ) {
			cause = (( WrappedException )((Object)ex)).getWrappedException();		
		} else if ( ex instanceof WorkflowException ) {
			cause = ex.getCause();
		} else if ( ex.getClass().getCanonicalName().equals( "com.opensymphony.workflow.WorkflowException" ) ) {
			cause = ex.getCause();
		} else {
			cause = ex.getCause();
		}
        
        return cause;
        
	}
	
	
	public static void testException()
	{
		// Throws once per setting. The property is reset to 0 before the throw, so later calls
		// pass until it is set to 1 again.
		if ( System.getProperty( "ForceException" ) != null &&
			 System.getProperty( "ForceException" ).equals( "1" ) )
		{
			System.setProperty( "ForceException", "0" );
			throw new RuntimeException( "Debugging exception" );
		}
	}
	
	
	public static String getStackTrace( Throwable ex )
	{
		StringWriter s = new StringWriter();
		ex.printStackTrace( new PrintWriter( s ) );
		return s.toString();
	}
	
	
	public static String getLocalizedMessage( BsmExceptions ex, Translator translator )
	{
		Throwable rootCause = ex.getRootCause();
		LocalizeableObject localizedMessage = ex.getMessageObject();
		
		if ( rootCause == null ) 
		{
			if ( localizedMessage != null ) 
			{
				return localizedMessage.toString( translator );
			}
			else 
			{
				if ( translator != null )
				{
					return translator.getCaption( "Error", "Unspecified error" );
				}
				else 
				{
					return "Unspecified error";
				}
			}
		}
			
		String message = "The root cause was";
		if( translator != null )
		{
			message = translator.getCaption( "System", message );
		}
						
		if ( localizedMessage != null ) 
		{
			message = localizedMessage.toString( translator ) + "\n" + message + ": ";
		}
		else
		{
			message = message + ": ";
		}
			
		// The loop condition allows eleven unwrappings, for maxDepth 10 down to 0, before it stops
		// at whatever InvocationTargetException remains.
		int maxDepth = 10;
		while ( rootCause instanceof InvocationTargetException
				&& maxDepth >= 0
				&& ( ( InvocationTargetException ) rootCause ).getTargetException() != null ) 
		{
			rootCause = ( ( InvocationTargetException ) rootCause ).getTargetException();
			maxDepth--;
		}
		String rootCauseClassName = rootCause.getClass().getCanonicalName();
		if ( rootCause instanceof BsmExceptions )
		{
			// A nested BsmExceptions appends its own localized message after the prefix, which
			// recurses through this method.
			return message + ( ( BsmExceptions ) rootCause ).getLocalizedMessage( translator );
		}
		else if ( rootCauseClassName.endsWith( ".ParseException" ) ||
				  rootCauseClassName.endsWith( ".TokenMgrError" ) )
		{
			// Parser errors are returned without the root-cause prefix or the outer message
			// object, only with their phrases translated.
			return translateParseException( rootCause.getMessage(), translator );
		}
		else if ( ( "" + rootCause ).endsWith( "Parser$LookaheadSuccess" ) )
		{
			return translator == null ? "" + rootCause : translator.getCaption( "Javacc", "" + rootCause );
		}
		else {

			// describe reduces rootCause again through findRootCause, so wrappers other than
			// InvocationTargetException are unwrapped here.
			return message + describe( rootCause );
		}			
	}
	
	
	public static Throwable getRootCause(Throwable ex ) {
		
		// Follows getCause until it returns null, so a chain A to B to C returns C.
		Throwable cause = getCause(ex);
		if(cause == null) {
			return ex;
		} else {
			return getRootCause(cause);
		}
	}
	
	
    /*
     * Returns the stacktrace of an exception and, if present, the stacktrace of its root cause
     */
	public static String getFullStackTrace ( Throwable ex ) {
		
		String stackTrace = getStackTrace(ex);
		Throwable rootCause = findRootCause ( ex ) ;
		if ( rootCause != null && rootCause != ex ) {
				// The root trace is appended only when findRootCause reached a different
				// exception, so a plain exception yields its single trace.
				stackTrace += "\nroot cause:\n" + getStackTrace(rootCause);
		} 
		return stackTrace;
	}	
}
