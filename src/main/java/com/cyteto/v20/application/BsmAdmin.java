package com.cyteto.v20.application;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Administration of the running server over JMX (object name "com.cyteto.bsm:type=BsmAdmin"):
 * shows the version and reloads the logging configuration without a restart.
 */
public class BsmAdmin
{
	private static final String OBJECT_NAME = "com.cyteto.bsm:type=BsmAdmin";


	/**
	 * The operations offered over JMX.
	 */
	public interface BsmAdminMXBean
	{
		String getVersion ();

		void reloadLogging ();
	}


	/**
	 * Registers the administration bean with the platform MBean server. Does nothing if it is
	 * registered already; a failure is logged and does not stop the server.
	 */
	public static synchronized void install ()
	{
		try {
			MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
			ObjectName name = new ObjectName( OBJECT_NAME );
			if ( !mbeanServer.isRegistered( name ) ) {
				mbeanServer.registerMBean( new BsmAdminMXBean() {

					@Override
					public String getVersion ()
					{
						return BsmVersion.getName();
					}

					@Override
					public void reloadLogging ()
					{
						Server.reloadLogging();
					}
				}, name );
			}
		}
		catch ( Exception ex ) {
			BsmLogger.logger.warn( "Cannot install JMX administration bean " + OBJECT_NAME, ex );
		}
	}
}
