/*
 * Writes an exception and its chain of causes to an Application's log, or to standard error when
 * no application is given. Every handle and catchException overload funnels into the
 * three-argument catchException, which prints one begin and one end marker around a recursive walk
 * by catchExceptionImpl. Causes come from ExceptionUtils.getCause, and for SQLException the
 * next-exception chain is followed as well. catchExceptionOld formats a single exception by its
 * type instead.
 */
package com.cyteto.v20.util.exception;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmVersion;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.util.PicoUtils;
import com.cyteto.v20.util.ThreadUtils;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.picocontainer.defaults.UnsatisfiableDependenciesException;

public class ExceptionFormatter {

	public static void handle( Throwable ex ) {
		catchException( null, ex );
	}


	public static void handle( Application application, Throwable ex ) {
		catchException( application, ex, "" );
	}


	public static void handle( Throwable ex, String message ) {
		catchException( null, ex, message );
	}


	public static void handle( Application application, Throwable ex, String message ) {
		catchException( application, ex, message );
	}


	public static void catchException( Throwable ex ) {
		catchException( null, ex, "" );
	}


	public static void catchException( Application application, Throwable ex ) {
		catchException( application, ex, "" );
	}


	public static void catchException( Throwable ex, String extraMessage ) {
		catchException( null, ex, extraMessage );
	}


	public static void catchException( Application application, Throwable ex, String extraMessage ) {
		// The markers are written here and not in catchExceptionImpl, so a whole chain appears
		// inside a single begin/end pair.
		log( application, "\n\n----begin-of-error-message---- [core " + BsmVersion.getName() + "]\n" );
		catchExceptionImpl( application, ex, extraMessage );
		log( application, "\n------end-of-error-message--------------------------\n\n" );
	}


	private static void catchExceptionImpl( Application application, Throwable ex, String extraMessage ) {

		// The same extraMessage is handed to every recursive call, so it is checked and logged
		// again before each cause and each next exception.
		if ( J.notNull( extraMessage ) ) {
			log( application, extraMessage );
		}

		Throwable next = null;

		log( application, ex.toString() );

		if ( ex instanceof BsmException ) {
			BsmException bex = ( BsmException ) ex;
			log( application, bex.getLocalizedMessage( application ) );
		}

		if ( ex instanceof SQLException ) {
			SQLException sex = ( SQLException ) ex;
			log(application, "SQLState: " + sex.getSQLState() );
			log(application, "ErrorCode: " + sex.getErrorCode() );
			// The next exception is kept and handled only after the cause chain below has been
			// finished.
			next = sex.getNextException();
		}

		Throwable cause = ExceptionUtils.getCause( ex );

		if ( cause != null ) {
			log( application, "Caused by:" );
			catchExceptionImpl( application, cause, extraMessage );
		} else {
			// niceTrace runs only for the exception at the end of the cause chain, and outer
			// wrappers show just their toString line. For example, an InvocationTargetException
			// around an SQLException logs the wrapper, then Caused by:, then the SQL line with its
			// state and code, then the trace of the SQLException alone.
			ThreadUtils.niceTrace(ex);
		}

		if ( next != null ) {
			catchExceptionImpl( application, next, extraMessage );
		}

	}

	public static void catchExceptionOld(Application application, Throwable ex, String extraMessage )
	{
		// The target is formatted in full, with its own markers, and formatting then continues for
		// the wrapper itself.
		if ( ex instanceof InvocationTargetException )
		{
			InvocationTargetException iex = ( InvocationTargetException ) ex;
			catchException( application, iex.getTargetException(), extraMessage );
		}

		// Messages starting with this text skip the markers and the trace, so only the exception
		// and extraMessage are logged.
		if ( ex.toString().startsWith( "java.lang.NullPointerException: No translation" ) )
		{
			log(application, ex + "\n" + extraMessage + "\n" );
			return;
		}

		if ( ex instanceof DatastoreException && ( ( DatastoreException ) ex ).getRootCause() != null )
		{
			catchException( application, ( ( DatastoreException ) ex ).getRootCause(), ex.toString() + (extraMessage == null ? "" : extraMessage) );
		}

		log( application, "\n\n----begin-of-error-message---- [core " + BsmVersion.getName() + "]\n");

		if ( ex instanceof SQLException )
		{
			SQLException sqlEx = ( SQLException ) ex;
			log(application, "#######################" + sqlEx.getSQLState() + " " + sqlEx.getErrorCode() + " " + sqlEx.getMessage() +  "\n" +extraMessage + "\n" );
			ThreadUtils.niceTrace( sqlEx );
		}
		else if( ex instanceof BsmException )
		{
			BsmException bsmException = (BsmException)ex;
			if( extraMessage != null )
			{
				log( application, extraMessage );
			}
			log( application, bsmException.getLocalizedMessage(application) );
			ThreadUtils.niceTrace( bsmException );
			Throwable rootCause = bsmException.getRootCause();
			if( rootCause != null )
			{
				ThreadUtils.niceTrace( rootCause );
			}
		}
		else
		{
			Throwable rootCause = ExceptionUtils.findRootCause( ex );

			// A deeper cause is reported through catchException with its own markers and without
			// extraMessage, and no trace of ex is printed.
			if ( rootCause != ex )
			{
				log( application, "Root cause: " );
				catchException( application, rootCause );
			} else {

				log( application, extraMessage + "\n\nReason:\n" );
				log( application, ex + "\n" );
				ThreadUtils.niceTrace( ex );
			}

			if(ex instanceof UnsatisfiableDependenciesException) {
				PicoUtils.debug(application,(UnsatisfiableDependenciesException)ex);
			}
		}

		log( application, "\n------end-of-error-message--------------------------\n\n" );

	}


	/**
	 * To the application log when one is given, otherwise one println per call on standard error.
	 */
	private static void log(Application application, String line) {
		if(application != null) {
			application.log(line);
		} else {
			System.err.println(line);
		}
	}

}
