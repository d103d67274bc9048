package com.cyteto.v20.application;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.log.Logger;

/**
 * The system's shared loggers. They are created when the class is loaded and created again by
 * reloadLoggers() after the logging configuration has been reloaded. Registered as a server
 * component so that other components can depend on it.
 */
public class BsmLogger implements ServerComponent
{
	/**
	 * General logger of the system (category "bsm").
	 */
	public static Logger logger = BSM.getLogger( "bsm" );

	/**
	 * Logger for the profiler output (category "profiler").
	 */
	public static Logger profiler = BSM.getLogger( "profiler" );

	/**
	 * Logger for the early load report (category "earlyload").
	 */
	public static Logger earlyload = BSM.getLogger( "earlyload" );


	/**
	 * Creates the loggers again, so they use the current logging configuration.
	 */
	public static synchronized void reloadLoggers ()
	{
		logger = BSM.getLogger( "bsm" );
		profiler = BSM.getLogger( "profiler" );
		earlyload = BSM.getLogger( "earlyload" );
	}

	/**
	 * The general logger.
	 */
	public static Logger getLogger ()
	{
		return logger;
	}

	/**
	 * Logs an exception with its stack trace as an error of the general logger.
	 */
	public static void log ( Throwable ex )
	{
		logger.error( String.valueOf( ex ), ex );
	}

	/**
	 * Logs a message and an exception with its stack trace as an error of the general logger.
	 */
	public static void log ( String message, Throwable ex )
	{
		logger.error( message, ex );
	}

	/**
	 * Logs a warning with the general logger.
	 */
	public static void warn ( String message )
	{
		logger.warn( message );
	}
}
