/*
 * Tracks JDBC connections as they are borrowed and returned, keyed by the identity of the
 * unwrapped connection object. logGet records a ConnectionInfo in inUse, and logReturn moves it to
 * recentlyUsed with an end time. logUsage dumps both sets to the "bsm.sql.connections" logger and
 * empties recentlyUsed, so each report shows only returns since the previous report. Stack capture
 * follows a system property that is re-read on every reload.
 */
package com.cyteto.v20.datastore.connections;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.log.Logger;
import com.cyteto.v20.util.ThreadUtils;
import com.cyteto.v20.util.collections.IdentityMap;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Maintains a log of connections in use and recently used connections.
 *
 */
public class ConnectionLog implements ReloadHook {

	/**
	 * Eagerly created singleton; constructing it also registers it for reloads.
	 */
	private static ConnectionLog instance = new ConnectionLog();
	
	private Logger log = BSM.getLogger( "bsm.sql.connections" );
	
	private boolean systemStartLogged = false;
	
	
	/**
	 * Identity-keyed, so distinct connection objects that compare equal are still tracked
	 * separately; every access is synchronized on the map itself.
	 */
	private IdentityMap< Connection, ConnectionInfo> inUse = 
			new IdentityMap<Connection, ConnectionInfo>();
	
	private IdentityMap< Connection, ConnectionInfo> recentlyUsed = 
			new IdentityMap<Connection, ConnectionInfo>();
	

	/**
	 * Copied from the system property by reload; when false, getStack returns null and no thread
	 * dump is taken.
	 */
	private boolean connectionStackTraces = false;
	
	
	public static ConnectionLog getInstance() {
		return instance;
	}
	
	
	public ConnectionLog() {
		
		ReloadManager.register( this );
		
		// Reads the stack-trace flag once at construction so it is correct before the first
		// reload.
		reload();

	}
	
	
	public void logGet( Connection con, String usage ) {
		
		// Unwrapping to the underlying Connection makes the checkout and return calls agree on the
		// map key even when they receive different wrappers.
		con = unwrap( con );
		
		if ( con != null ) {
		
			ConnectionInfo i = new ConnectionInfo();
			i.setName( con.toString() );
			i.setStart( System.currentTimeMillis() );
			i.setUsage( usage );
			i.setStack( getStack() );
			
			Thread t = Thread.currentThread();
			i.setThreadId( t.getId() );
			i.setThreadState( t.getState().toString() );
			
			synchronized ( inUse ) {
				inUse.put( con, i );
			}
			
			synchronized ( recentlyUsed ) {
				// A connection borrowed again leaves the recently-used set, so it is never listed
				// in both sets.
				recentlyUsed.remove( con );
			}
		
		}
		
	}
	
	
	private String getStack() {
	
		if ( connectionStackTraces )
			return ThreadUtils.dumpCurrentThread( true );
		else
			return null;
		
	}


	/**
	 * Only connections that logGet recorded are moved; a return with no matching checkout is
	 * ignored.
	 */
	public void logReturn( Connection con ) { 
		
		con = unwrap( con );
		
		if ( con != null ) {
		
			ConnectionInfo i = null;
			synchronized ( inUse ) {
				i = inUse.remove( con );
			}
			
			if ( i != null ) {

				i.setEnd( System.currentTimeMillis() );

				synchronized ( recentlyUsed ) {
					recentlyUsed.put( con, i );
				}
			
			}
		
		}
		
	}
	

	/**
	 * Returns null when unwrapping fails, after logging the error, so both callers skip recording
	 * that connection.
	 */
	private Connection unwrap( Connection connection ) {

		try {
			return connection.unwrap( Connection.class );
		}
		catch ( SQLException ex ) {
			BsmLogger.log( ex );
			return null;
		}
		
	}


	/**
	 * Each map is copied under its lock and logged outside it, keeping the lock time short while
	 * connections are being borrowed and returned.
	 */
	public void logUsage() {
		
		try {

			long now = System.currentTimeMillis();
			
			if ( systemStartLogged ) {
				log.fatal( "-------------------------------------------------------" );
				log.fatal( "- SYSTEM STARTED --------------------------------------" );
				log.fatal( "-------------------------------------------------------" );
				log.fatal( "" );
			}
			log.fatal( "" );
			log.fatal( "- CONNECTION INFORMATION ------------------------------" );
			log.fatal( "" );
			
			List<ConnectionInfo> list = null;
			
			synchronized( inUse ) {
				list = new ArrayList<>( inUse.values() );
			}
			
			log.fatal( "- IN_USE: " + list.size() );
			for ( ConnectionInfo i : J.each( list ) ) {
				log.fatal( "" );
				log.fatal( "-------------------------" );
				log.fatal( "[CONNECTION IN USE]" );
				i.log( log, now, connectionStackTraces );
			}

			log.fatal( "" );
			
			list = null;
			
			synchronized( recentlyUsed ) {
				
				list = new ArrayList<>( recentlyUsed.values() );
				// Cleared within the same lock as the copy, so no return recorded between copy and
				// clear is lost.
				recentlyUsed.clear();
			
			}
			
			log.fatal( "- RECENTLY_USED: " + list.size() );
			for ( ConnectionInfo i : J.each( list ) ) {
				log.fatal( "" );
				log.fatal( "-------------------------" );
				log.fatal( "[CONNECTION RECENTLY USED]" );
				i.log( log, now, connectionStackTraces );
			}
			
			log.fatal( "-------------------------------------------------------" );
			
		}
		catch ( Throwable ex ) {
			BsmLogger.log( ex );
		}
		
	}
	
	
	@Override
	public String getUniqueId() {
		return getClass().getName();
	}

	
	@Override
	public int compareTo( ReloadHook o ) {
		// Returns the smallest int whatever hook it is compared with.
		return Integer.MIN_VALUE;
	}

	
	@Override
	public void reload() {

		connectionStackTraces = Value.toBoolean( 
				System.getProperty( "com.cyteto.sql.connectionStackTraces", "false" ) );
		
	}

	
}
