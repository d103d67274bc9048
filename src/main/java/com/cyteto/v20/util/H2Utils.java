package com.cyteto.v20.util;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Access to embedded H2 databases and to the H2 web console. The H2 library is looked up at run
 * time, so it is needed only where these functions are used.
 */
public class H2Utils {

	private static final String SERVER_CLASS = "org.h2.tools.Server";

	private static Object webServer;


	/**
	 * Opens the database name in directory baseDir, creating it if needed.
	 */
	public static Connection connect( File baseDir, String name, String login, String password )
		throws SQLException {
		baseDir.mkdirs();
		return DriverManager.getConnection( "jdbc:h2:" + baseDir.getAbsolutePath() + "/" + name, login, password );
	}


	/**
	 * Starts the H2 web console for the databases in baseDir, unless it runs already.
	 */
	public static synchronized void startServer( File baseDir ) throws Exception {
		if( webServer != null ) {
			return;
		}
		Class<?> serverClass = Class.forName( SERVER_CLASS );
		Method create = serverClass.getMethod( "createWebServer", String[].class );
		Object server = create.invoke( null, (Object) new String[] { "-baseDir", baseDir.getAbsolutePath() } );
		serverClass.getMethod( "start" ).invoke( server );
		webServer = server;
	}


	/**
	 * @return the address of the web console, or null if it was not started
	 */
	public static synchronized String getWebInterfaceAddress() {
		if( webServer == null ) {
			return null;
		}
		try {
			return (String) webServer.getClass().getMethod( "getURL" ).invoke( webServer );
		}
		catch( ReflectiveOperationException ex ) {
			throw new IllegalStateException( "H2 web console not available", ex );
		}
	}

}
