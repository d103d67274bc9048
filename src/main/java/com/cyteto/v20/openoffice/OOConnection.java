/*
 * Keeps a lazily opened UNO bridge to a running office process and loads documents into it hidden.
 * connect resolves the URL built in the constructor once and caches the remote component context
 * and its service manager. getMultiComponentFactory and getDesktop call connect themselves, and a
 * failed desktop lookup drops the cache so the next call reconnects. openFile uses the cached
 * remote context, so a connection must already exist, e.g. through getDesktop. openFile and
 * newTextDocument both go through load, which opens each document in a new hidden frame.
 */
package com.cyteto.v20.openoffice;

import com.cyteto.v20.openoffice.util.UnoUtils;
import com.sun.star.beans.PropertyValue;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.File;

/**
 * A connection to a running office server (LibreOffice) over a UNO URL. It connects on first use;
 * documents are opened hidden.
 */
public class OOConnection {

  private String unoUrl;
  private XComponentContext remoteContext;
  private XMultiComponentFactory serviceManager;


  /**
   * @param connectionString e.g. "socket,host=localhost,port=8100"
   */
  public OOConnection( String connectionString ) {
    // For "socket,host=localhost,port=8100" this gives
    // "uno:socket,host=localhost,port=8100;urp;StarOffice.ComponentContext", which names the
    // remote component context reached over URP.
    this.unoUrl = "uno:" + connectionString + ";urp;StarOffice.ComponentContext";
  }


  public void connect() throws OOException {
    // A non-null service manager marks a live connection; disconnect clears it, so the next call
    // resolves the URL again.
    if ( serviceManager != null ) {
      return;
    }
    try {
      // The local bootstrap context is needed only to create the URL resolver; every later call
      // uses the remote context.
      XComponentContext localContext = Bootstrap.createInitialComponentContext( null );
      XUnoUrlResolver resolver = UnoUrlResolver.create( localContext );
      Object context = resolver.resolve( unoUrl );
      remoteContext = (XComponentContext) UnoRuntime.queryInterface( XComponentContext.class, context );
      serviceManager = remoteContext.getServiceManager();
    } catch ( Exception ex ) {
      throw new OOException( ex, "Cannot connect to office server" );
    }
  }


  /**
   * Drops the connection; the next use connects again.
   */
  public void disconnect() {
    serviceManager = null;
    remoteContext = null;
  }


  public XMultiComponentFactory getMultiComponentFactory() throws OOException {
    connect();
    return serviceManager;
  }


  public XDesktop getDesktop() throws OOException {
    connect();
    try {
      Object desktop = serviceManager.createInstanceWithContext( "com.sun.star.frame.Desktop", remoteContext );
      return (XDesktop) UnoRuntime.queryInterface( XDesktop.class, desktop );
    } catch ( Exception ex ) {
      // Clearing the cache here means the next call resolves a fresh bridge, e.g. after the office
      // process was restarted.
      disconnect();
      throw new OOException( ex, "Cannot access office desktop" );
    }
  }


  /**
   * Opens the file hidden.
   */
  public XComponent openFile( XDesktop desktop, File file ) throws OOException {
    // The URL is built with remoteContext, which is set only by an earlier connect.
    return load( desktop, UnoUtils.createUNOFileURL( remoteContext, file.getAbsoluteFile() ) );
  }


  /**
   * Creates a new, empty and hidden text document.
   */
  public XComponent newTextDocument( XDesktop desktop ) throws OOException {
    // This factory URL makes the office create an empty Writer document instead of loading a file.
    return load( desktop, "private:factory/swriter" );
  }


  public XTextDocument getTextDocument( XComponent component ) {
    // queryInterface gives null when the component offers no text document interface, e.g. for a
    // spreadsheet.
    return (XTextDocument) UnoRuntime.queryInterface( XTextDocument.class, component );
  }


  private XComponent load( XDesktop desktop, String url ) throws OOException {
    XComponentLoader loader = (XComponentLoader) UnoRuntime.queryInterface( XComponentLoader.class, desktop );
    PropertyValue[] properties = new PropertyValue[1];
    properties[0] = new PropertyValue();
    // With Hidden set to true the office shows no window for the loaded document.
    properties[0].Name = "Hidden";
    properties[0].Value = Boolean.TRUE;
    try {
      return loader.loadComponentFromURL( url, "_blank", 0, properties );
    } catch ( Exception ex ) {
      throw new OOException( ex, "Cannot open document in office server: " + url );
    }
  }

}
