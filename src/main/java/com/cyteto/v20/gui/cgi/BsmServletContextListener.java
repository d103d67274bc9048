/*
 * Bootstraps the server when the servlet context starts and shuts it down when the context stops.
 * contextInitialized copies the "application.path" and "node.id" init parameters into
 * ApplicationPath. It then tries to parse "root.address" as host:port before calling
 * Server.startServer, so these values are in place before startup. A malformed root address only
 * logs an error, and any startup failure is logged as fatal rather than thrown, so deployment of
 * the context goes on in both cases.
 */
package com.cyteto.v20.gui.cgi;

import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;

import java.net.InetSocketAddress;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

/**
 * entry point
 *
 */
public class BsmServletContextListener implements ServletContextListener {

  private static final Logger logger = Logger.getLogger("bsm");


  @Override
  public void contextInitialized(ServletContextEvent evt) {
    ServletContext context = evt.getServletContext();
    String value = context.getInitParameter("application.path");
    ApplicationPath.setPathFromContext(value);

    String nodeIdValue = context.getInitParameter("node.id");
    ApplicationPath.setNodeIdFromContext(nodeIdValue);

    String rootAddressValue = context.getInitParameter("root.address");
    // A value that still holds the "@CLUSTER_PORT@" placeholder is treated like a missing one, and
    // no root address is set.
    if (rootAddressValue == null || rootAddressValue.indexOf("@CLUSTER_PORT@") > -1) {
      logger.info("No cluster information found.");
    } else {
      try {
        String[] parts = rootAddressValue.split(":");
        // The value needs exactly one colon. "node1:7000" becomes host "node1" and port 7000,
        // while a value with more colons logs an error.
        if (parts.length == 2) {
          String host = parts[0].trim();
          int port = Integer.parseInt(parts[1].trim());
          InetSocketAddress rootAddress = new InetSocketAddress(host, port);
          ApplicationPath.setRootAddressFromContext(rootAddress);
        } else {
          logger.error("Invalid servlet context property for root.address: " + rootAddressValue + ". Should be host:port");
        }
      } catch (Exception ex) {
        // Failures land here: a non-numeric port throws NumberFormatException, and
        // InetSocketAddress rejects a port outside its range. The root address is then left unset.
        logger.error("Error reading context property for root.address: " + rootAddressValue + ". Should be host:port", ex);
      }
    }


    try {
      // Throwable is caught so that even errors during startup do not fail context initialization.
      Server.startServer();
    } catch (Throwable ex) {
      BsmLogger.logger.fatal("Error in server startup",ex);
    }
  }
  
  
  @Override
  public void contextDestroyed(ServletContextEvent event) {
    logger.fatal("");
    logger.fatal("Servlet was stopped");
    Server.shutdown();
  }
  
  
}
