/*
 * Keeps process-wide static settings: the application path, a node id and a root socket address.
 * setPathFromContext takes the path from its argument, then from the application.path system
 * property, then from the same key in app.properties under the user's home .bsmapps/main folder.
 * It hands the result to setApplicationPath.
 */
package com.cyteto.v20.application;

import java.io.File;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.util.Properties;

public class ApplicationPath {

	public final static String APPLICATION_PATH_PROPERTY = "application.path";
	public final static String CLIENT_NODE_ID_PROPERTY = "node.id";
	public final static String ROOT_ADDRESS_PROPERTY = "root.address";

	private static String nodeId;
	private static InetSocketAddress rootAddress;
	private static String applicationPath;
	private static boolean initialized;

	public static void setPathFromContext ( String applicationPath )
	{
		String path = null;
		if ( applicationPath != null )
			path = applicationPath;
		else
		{
			path = System.getProperty( ApplicationPath.APPLICATION_PATH_PROPERTY );

			if ( path == null )
			{
				File file = new File( System.getProperty( "user.home" ) + "/.bsmapps/main/app.properties" );
				if ( file.exists() )
				{
					Properties regProps = new Properties();
					try ( FileReader reader = new FileReader( file ) )
					{
						regProps.load( reader );
						path = regProps.getProperty( ApplicationPath.APPLICATION_PATH_PROPERTY );
					} catch ( Exception ex )
					{
						// A read failure is only printed, and the path stays null, so the lookup
						// ends without a value.
						System.err.println( "Error reading application.path variable from file " + file );
						ex.printStackTrace( System.err );
					}
				}

			}
		}

		setApplicationPath( path );
	}

	public static boolean isInitialized ()
	{
		return initialized;
	}

	public static String getApplicationPath ( )
	{
		return applicationPath;
	}

	public static void setApplicationPath ( String applicationPath )
	{
		ApplicationPath.applicationPath = applicationPath;
		// The path is marked initialized even when it is null; only a non-null path is mirrored
		// into the ApplicationPath system property.
		initialized = true;
		if ( applicationPath != null )
			System.setProperty( "ApplicationPath", applicationPath );
	}

	public static String getNodeId ()
	{
		return nodeId;
	}

	public static void setNodeIdFromContext ( String nodeId )
	{
		// The node id and the root address are stored exactly as given, and their getters return
		// null until these setters run.
		ApplicationPath.nodeId = nodeId;
	}

	public static void setRootAddressFromContext ( InetSocketAddress rootAddress )
	{
		ApplicationPath.rootAddress = rootAddress;
	}

	public static InetSocketAddress getRootAddress()
	{
		return rootAddress;
	}
}
