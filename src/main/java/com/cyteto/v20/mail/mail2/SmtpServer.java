/*
 * Holds the settings for one SMTP connection: host, port, credentials, sender and error addresses,
 * TLS and protocol options, and extra key/value properties. An instance is built either from a
 * stored configuration document or from explicit values. load finds the document by name. When no
 * document exists and the name is Default, load builds the settings from JVM system properties
 * and, if a matching template is available, also saves them as a new document.
 */
package com.cyteto.v20.mail.mail2;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import java.util.HashMap;
import java.util.Map;

public class SmtpServer {

  private String server;
  
  private String email;
  
  private String errorEmail;
  
  private boolean useGlobalSenderAddress;
  
  private int port;

  private String user;
  
  private String password;
  
  private boolean useAuthentication;
  
  private boolean useTls;
  
  private String transportProtocol;
  
  private String smtpSslProtocols;
  
  
  /**
   * Never null after either constructor; getProperties hands out a copy.
   */
  private Map<String, String> properties;
  
  
  /**
   * 
   * @param document
   */
  public SmtpServer( Document document ) {
    
    this.server = document.stringValue( "Server" );
    this.port = document.intValue( "Port" );
    this.email = document.stringValue( "Email" );
    this.useGlobalSenderAddress = document.booleanValue( "UseGlobalSenderAddress" );
    this.user = document.stringValue( "User" );
    this.password = document.stringValue( "Password" );
    this.useAuthentication = document.booleanValue( "UseAuthentication" );
    this.useTls = document.booleanValue( "UseTLS" );
    
    // Optional fields are read only when the document has a value, and otherwise stay null.
    if ( document.hasValue( "ErrorEmail" ) ) {
      this.errorEmail = document.stringValue( "ErrorEmail" );
    }
    
    if ( document.hasValue( "TransportProtocol" ) ) {
      this.transportProtocol = document.stringValue( "TransportProtocol" );
    }
    
    if ( document.hasValue( "SmtpSslProtocols" ) ) {
      this.smtpSslProtocols = document.stringValue( "SmtpSslProtocols" );
    }

    properties = new HashMap<>();
    
    if ( document.hasValue( "Properties" ) ) {

      // The local list hides the field of the same name, so the field is reached through this.
      ValueList properties = document.collectionValue( "Properties" );
      
      for ( Value property : properties ) {

        // Each entry must be key=value with exactly one equals sign, and both sides are trimmed,
        // so " timeout = 5 " stores timeout mapped to 5. Entries like a=b=c (three parts) or a=
        // (one part, since split drops the trailing empty string) are skipped.
        String[] entry = property.stringValue().split( "=" );
        
        if ( entry.length == 2 ) {
          
          String key = entry[0].trim();
          String value = entry[1].trim();
          this.properties.put( key, value );
          
        }
        
      }
      
    }
    
  }
  
  
  /**
   * 
   * @param server
   * @param port
   * @param email
   * @param errorEmail
   * @param transportProtocol
   * @param smtpSslProtocols
   * @param useGlobalSenderAddress
   * @param user
   * @param password
   * @param useAuthentication
   * @param useTls
   */
  public SmtpServer(
      String server,
      int port,
      String email,
      String errorEmail,
      String transportProtocol,
      String smtpSslProtocols,
      boolean useGlobalSenderAddress,
      String user,
      String password,
      boolean useAuthentication,
      boolean useTls ) {
    
    this.server = server;
    this.port = port;
    this.email = email;
    this.useGlobalSenderAddress = useGlobalSenderAddress;
    this.user = user;
    this.password = password;
    this.useAuthentication = useAuthentication;
    this.useTls = useTls;
    this.errorEmail = errorEmail;
    this.transportProtocol = transportProtocol;
    this.smtpSslProtocols = smtpSslProtocols;
    
    // Settings built from explicit values carry no extra properties.
    properties = new HashMap<>();
    
  }
  
  
  /**
   * @return the useGlobalSenderAddress
   */
  public boolean getUseGlobalSenderAddress() {
    return useGlobalSenderAddress;
  }
  
  
  /**
   * @return the email
   */
  public String getEmail() {
    return email;
  }

  
  /**
   * @return the errorEmail
   */
  public String getErrorEmail() {
    return errorEmail;
  }

  
  /**
   * @return the server
   */
  public String getServer() {
    return server;
  }

  
  /**
   * @return the port
   */
  public int getPort() {
    return port;
  }

  
  /**
   * @return the user
   */
  public String getUser() {
    return user;
  }

  
  /**
   * @return the password
   */
  public String getPassword() {
    return password;
  }

  
  /**
   * @return the useAuthentication
   */
  public boolean getUseAuthentication() {
    return useAuthentication;
  }

  
  /**
   * @return the useTls
   */
  public boolean getUseTls() {
    return useTls;
  }

  
  /**
   * @return the transportProtocol
   */
  public String getTransportProtocol() {
    return transportProtocol;
  }

  
  /**
   * @return the smtpSslProtocols
   */
  public String getSmtpSslProtocols() {
    return smtpSslProtocols;
  }
  
  
  public Map<String,String> getProperties() {
    // A fresh copy on each call, so changes made by the caller don't reach this configuration.
    return new HashMap<>( properties );
  }
  
  
  /**
   * 
   * @param application
   * @param name
   * @return
   */
  public static SmtpServer load( Application application, String name ) {
    
    // The configuration name is the key of the document looked up.
    DocumentLink link = new DocumentLink( "Clients", "SmtpServer", new Value( name ) );

    Document document = null;
    // A missing document is not an error here; document stays null and the fallbacks below decide
    // the result.
    try {
      document = application.load( link );
    } catch ( DataNotFoundException ex ) {
      // ignore, this might be okay
    }
    
    // Only the name Default falls back to system properties; any other name without a document
    // yields null.
    if ( document == null && name.equals( "Default" ) ) {
      
      String server = System.getProperty( "MailServer" );
      int port = Value.toInt( System.getProperty( "MailServerPort" ) );
      String user = System.getProperty( "MailServerUser" );
      String password = System.getProperty( "MailServerPassword" );
      String email = System.getProperty( "EMail" );
      String errorEmail = System.getProperty( "ErrorEMail" );
      String transportProtocol = System.getProperty( "TransportProtocol" );
      String smtpSslProtocols = System.getProperty( "SmtpSslProtocols" );
      boolean useAuthentication = Value.toBoolean( System.getProperty( "UseSMTPAuthentication" ) );
      boolean useTls = Value.toBoolean( System.getProperty( "UseTLS" ) );
      boolean useGlobalSenderAddress = Value.toBoolean( System.getProperty( "UseGlobalSenderAddress" ) );

      // Without a template the settings are returned directly and nothing is stored.
      if ( ! application.hasTemplate( "Clients", "SmtpServer" ) ) {
        return new SmtpServer(
            server,
            port,
            email,
            errorEmail,
            transportProtocol,
            smtpSslProtocols,
            useGlobalSenderAddress,
            user,
            password,
            useAuthentication,
            useTls );
      }
      
      // With a template, the system property values are written into a new document named Default
      // and saved.
      document = application.create( "Clients", "SmtpServer" );
      document.setValue( "Name", "Default" );
      document.setValue( "Server", server );
      document.setValue( "Port", port );
      document.setValue( "User", user );
      document.setValue( "Password", password );
      document.setValue( "Email", email );
      document.setValue( "TransportProtocol", transportProtocol );
      document.setValue( "SmtpSslProtocols", smtpSslProtocols );
      document.setValue( "UseAuthentication", useAuthentication );
      document.setValue( "UseTLS", useTls );
      document.setValue( "UseGlobalSenderAddress", useGlobalSenderAddress );

      if ( document.hasValue( "ErrorEmail" ) ) {
        document.setValue( "ErrorEmail", errorEmail );
      }
      
      // A failed save is only logged, and the unsaved document is still turned into the returned
      // configuration.
      try {
        document.save( true );
      } catch ( Exception ex ) {
        BsmLogger.logger.fatal( "Error creating default smtp server configuration", ex );
      }
      
    }
    
    // Reached with a document that was either loaded or just created.
    if ( document != null ) {
      return new SmtpServer( document );
    }
    
    return null;
    
  }
  
}
