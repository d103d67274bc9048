/*
 * Holds the settings of one authentication plugin as bean properties filled from a stored
 * configuration document. The static load checks that a document of type
 * AuthenticationPluginConfig exists under the given name, sets the name and calls reload. reload
 * reads that document and copies its values into the properties through Beans.document2bean. The
 * Document constructor fills a bean from a document already in hand, and the copy constructor
 * duplicates another config's properties.
 */
package com.cyteto.v20.access.authentication;

import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.bean.Beans;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.Templates;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.beanutils.BeanUtils;
import org.xml.sax.SAXException;

public class AuthenticationPluginConfig {
  
  
  
  public AuthenticationPluginConfig() {
    
  }
  
  
  
  public AuthenticationPluginConfig( Document document ) {
    
    load( document );
    
  }
  
  
  
  private void load( Document document ) {
    
    // A document lacking a template is given the global Config template for its own type before
    // its values are mapped onto the properties.
    if ( document.getTemplate() == null ) {
      document.setTemplate( Templates.getGlobalTemplate( "Config", document.getType() ) );
    }
    
    Beans.document2bean( document, this, null, null );
    
  }

  
  
  public AuthenticationPluginConfig( AuthenticationPluginConfig source ) {
    
    try {
      // Copies each property readable on source and writable here; any reflection failure is
      // rethrown as an unchecked RuntimeException.
      BeanUtils.copyProperties( this, source );
    } catch ( Exception ex ) {
      throw new RuntimeException( ex );
    }
    
  }
  
  
  
  /**
   * Document type under which every plugin config is stored; AuthenticationManager enumerates all
   * documents of this type.
   */
  public final static String DOCUMENTTYPE = "AuthenticationPluginConfig";
  
  
  
  /**
   * Document name; reload looks the document up by it, so it must be set first.
   */
  private String name;

  /**
   * AuthenticationManager turns only active configs into plugins.
   */
  private boolean active;

  private boolean skipLogin;

  /**
   * Must equal one of the AuthenticationMethod names exactly, or forName throws when the manager
   * builds the plugin.
   */
  private String method;

  /**
   * First part of the manager's sort key, deciding where this plugin sits in the order plugins are
   * consulted.
   */
  private int executionOrder;

  private String cookieName;
  
  private String keystore;

  private String keystorePassword;
  
  private String ldapServer;
  
  private String ldapFilterExpression;
  
  private String jdbcConnection;
  
  private String createTicketsCron;
  
  private int ticketCount;
  
  private int maxTicketAge;
  
  private boolean deleteAfterBrowserSession;
  
  private int saveLoginMaxAgeSeconds;
  
  private String idPEntityIdUrl;
  
  private String idPSsoUrl;

  /**
   * The bean property name comes from the accessors, as idPPublicCert, not from this field's
   * capitalization.
   */
  private String IdPPublicCert;

  private boolean caseSensitive;

  public String getName() {
    return name;
  }

  public void setName( String value ) {
    name = value;
  }

  public boolean getActive() {
    return active;
  }

  public void setActive( boolean value ) {
    active = value;
  }

  public boolean getSkipLogin() {
    return skipLogin;
  }

  public void setSkipLogin( boolean value ) {
    skipLogin = value;
  }

  public String getMethod() {
    return method;
  }

  public void setMethod( String value ) {
    method = value;
  }

  public int getExecutionOrder() {
    return executionOrder;
  }

  public void setExecutionOrder( int value ) {
    executionOrder = value;
  }

  public String getCookieName() {
    return cookieName;
  }

  public void setCookieName( String value ) {
    cookieName = value;
  }

  public String getKeystore() {
    return keystore;
  }

  public void setKeystore( String value ) {
    keystore = value;
  }

  public String getKeystorePassword() {
    return keystorePassword;
  }

  public void setKeystorePassword( String value ) {
    keystorePassword = value;
  }

  public String getLdapServer() {
    return ldapServer;
  }

  public void setLdapServer( String value ) {
    ldapServer = value;
  }

  public String getLdapFilterExpression() {
    return ldapFilterExpression;
  }

  public void setLdapFilterExpression( String value ) {
    ldapFilterExpression = value;
  }

  public String getJdbcConnection() {
    return jdbcConnection;
  }

  public void setJdbcConnection( String value ) {
    jdbcConnection = value;
  }

  public String getCreateTicketsCron() {
    return createTicketsCron;
  }

  public void setCreateTicketsCron( String value ) {
    createTicketsCron = value;
  }

  public int getTicketCount() {
    return ticketCount;
  }

  public void setTicketCount( int value ) {
    ticketCount = value;
  }

  public int getMaxTicketAge() {
    return maxTicketAge;
  }

  public void setMaxTicketAge( int value ) {
    maxTicketAge = value;
  }

  public boolean getDeleteAfterBrowserSession() {
    return deleteAfterBrowserSession;
  }
  
  public void setDeleteAfterBrowserSession( boolean value ) {
    deleteAfterBrowserSession = value;
  }

  public int getSaveLoginMaxAgeSeconds() {
    return saveLoginMaxAgeSeconds;
  }

  public void setSaveLoginMaxAgeSeconds( int value ) {
    saveLoginMaxAgeSeconds = value;
  }

  public String getIdPEntityIdUrl() {
    return idPEntityIdUrl;
  }

  public void setIdPEntityIdUrl(String idPEntityIdUrl) {
    this.idPEntityIdUrl = idPEntityIdUrl;
  }

  public String getIdPSsoUrl() {
    return idPSsoUrl;
  }

  public void setIdPSsoUrl(String idPSsoUrl) {
    this.idPSsoUrl = idPSsoUrl;
  }

  public String getIdPPublicCert() {
    return IdPPublicCert;
  }

  public void setIdPPublicCert(String IdPPublicCert) {
    this.IdPPublicCert = IdPPublicCert;
  }

  public boolean getCaseSensitive() {
    return caseSensitive;
  }

  public void setCaseSensitive( boolean caseSensitive ) {
    this.caseSensitive = caseSensitive;
  }
  
  
  
  /**
   * Refreshes the properties from the stored document of this config's name; I/O and XML parse
   * failures propagate to the caller.
   */
  public void reload() throws IOException , SAXException , ParserConfigurationException {
    
    Document document = ConfigDatastore.readConfigDocument( DOCUMENTTYPE, name );
    load( document );
    
  }

  
  
  public static AuthenticationPluginConfig load( String authenticationPluginName ) throws IOException, SAXException, ParserConfigurationException {
    
    AuthenticationPluginConfig result = null;

    // Returns null rather than throwing when no document of this name exists, so callers must
    // check for null.
    if ( ConfigDatastore.has( DOCUMENTTYPE, authenticationPluginName ) ) {
      result = new AuthenticationPluginConfig( );
      // The name has to be set before reload, which looks the document up by it.
      result.setName( authenticationPluginName );
      result.reload();
    }
    
    return result;
    
  }
  
}
