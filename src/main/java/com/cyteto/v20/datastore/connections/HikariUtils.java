/*
 * Builds HikariCP DataSources from arguments and system properties, and reports pool statistics
 * through the platform MBean server. Pool discovery and lookup both rely on JMX_NAME, an
 * object-name pattern in which POOLNAME stands for the pool name. Because createDatasource turns
 * on MBean registration, pools it creates appear in the printPoolInfo reports.
 */
package com.cyteto.v20.datastore.connections;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.sql.DataSource;

/**
 * Creates HikariCP data sources and prints information about their pools.
 *
 */
public class HikariUtils {
	
	
	/**
	 * Object-name pattern for pool MBeans; the static block below replaces it when
	 * "bsm.sql.hikaricp.jmxname" is set.
	 */
	private static String JMX_NAME = "com.zaxxer.hikari:type=Pool (POOLNAME)";
	
	static {
		String jmxName = System.getProperty( "bsm.sql.hikaricp.jmxname" );
		if ( jmxName != null )
			JMX_NAME = jmxName;
	}
	

	public static DataSource createDatasource( 
			String name, 
			String driverClass, 
			String url, 
			String user, 
			String pw) {
		
		HikariDataSource ds = new HikariDataSource();
		
		ds.setPoolName( name );
		ds.setDriverClassName( driverClass );
		ds.setJdbcUrl( url );
		
		ds.setUsername( J.safe( user ) );
		ds.setPassword( J.safe( pw ) );
		ds.setRegisterMbeans( true );

		Properties p = new Properties();
		// The global driver properties are copied into a new object, so later changes to that
		// object do not affect this pool.
		p.putAll( ConnectionProperties.getInstance().getProperties() );
		ds.setDataSourceProperties( p );
	
		// The empty default means no test query is set unless the property names one.
		String testQuery = System.getProperty( "bsm.sql.connectionTestQuery", "" );
		if ( J.notEmpty( testQuery ) ) {
			ds.setConnectionTestQuery( testQuery );
		}
	
		// Defaults: at most 50 connections, at least 4 idle, and a 100000 ms wait for a free
		// connection.
		int maxConnections = Value.toInt( System.getProperty( 
						"com.cyteto.sql.maximumConnections", "50" ) );
		
		long connectionTimeout = Value.toLong( System.getProperty( 
						"com.cyteto.sql.connectionTimeout", "100000" ) );
		
		ds.setMaximumPoolSize( maxConnections );

		int minConnections = Value.toInt( System.getProperty( 
					"com.cyteto.sql.minimumConnections", "4" ) );

		ds.setMinimumIdle( minConnections );		

		ds.setConnectionTimeout( connectionTimeout );

		return ds;
		
	}


	/**
	 * Finds pool names by matching every registered MBean name against JMX_NAME up to and
	 * including "(".
	 */
	public static List<String> getAllPoolNamesViaJMX() {

		List<String> result = new ArrayList<>();

		MBeanServer srv = ManagementFactory.getPlatformMBeanServer();
		
		String baseName = J.beforeFirst( JMX_NAME, "(" ) + "(";
		
		for ( ObjectName objectName : srv.queryNames( null, null ) ) {
			
			String name = objectName.toString();
			if ( name.startsWith( baseName ) ) {
				// With the default pattern, "com.zaxxer.hikari:type=Pool (main)" yields "main":
				// the part after the base, cut before its last ")".
				name = J.after( name, baseName );
				name = J.beforeLast( name, ")" );
				result.add( name );
			}
			
		}
		
		return result;

	}
	
	
	public static HikariPoolMXBean getJMXBean( String poolName ) throws MalformedObjectNameException {
		
		MBeanServer srv = ManagementFactory.getPlatformMBeanServer();
		// Only the POOLNAME placeholder changes, so the name must be one JMX accepts or a
		// MalformedObjectNameException is thrown.
		ObjectName on = new ObjectName( J.replace( JMX_NAME, "POOLNAME", poolName ) );
		return JMX.newMXBeanProxy( srv, on, HikariPoolMXBean.class );
		
	}
	

	public static void printPoolInfo() {
		printPoolInfo( new OutputStreamWriter( System.out ) );
	}	
	
	
	/**
	 * Writes "No pools." when none are registered, otherwise one block per pool.
	 */
	public static void printPoolInfo( Writer writer ) {
	
		List<String> poolNames = getAllPoolNamesViaJMX();
		
		if ( poolNames.isEmpty() ) {
			
			PrintWriter p = J.printWriter( writer );
			p.println( "No pools." );
			p.flush();

		}
		for ( String poolName : poolNames ) {
			printPoolInfo( poolName, writer );
		}
		
	}


	public static void printPoolInfo( String poolName, Writer writer ) {

		try {

			printPoolInfo( poolName, getJMXBean( poolName ), writer );
		
		}
		catch (MalformedObjectNameException ex) {
			// A bad pool name prints its stack trace to the same writer instead of stopping the
			// report.
			ex.printStackTrace( J.printWriter( writer ) );
		}
		
	}	
	

	public static void printPoolInfo( 
			String poolName,
			HikariPoolMXBean bean, 
			Writer writer ) {
		
		// Reads four live counters from the MXBean proxy and flushes so the output appears at
		// once.
		PrintWriter p = J.printWriter( writer );
		
		p.println( "Connection pool '" + poolName + "'" );
		p.println( "  Idle connections   : " + bean.getIdleConnections() );
		p.println( "  Active connections : " + bean.getActiveConnections() );
		p.println( "  Threads waiting    : " + bean.getThreadsAwaitingConnection() );
		p.println( "  Total connections  : " + bean.getTotalConnections() );
		p.flush();
		
	}

	
}
