/*
 * Builds and caches the ordered list of authentication plugins from the stored plugin
 * configuration documents, and passes login events on to them. getPlugins reads every
 * AuthenticationPluginConfig document once and turns each active one into a plugin through
 * createPlugin. It keeps the plugins in a sorted map whose key order decides the order in which
 * they are consulted, and puts in the built-in defaultPlugin when no document named Default
 * exists. loginSuccessful, autoLogin, clearAutoLogin and getSupportClearAutoLogin all walk that
 * cached list. reload drops the cache and rebuilds the default plugin, so the next call reads the
 * configuration again.
 */
package com.cyteto.v20.access.authentication;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.User;
import com.cyteto.v20.access.authentication.plugins.LoginPasswordAuthentication;
import com.cyteto.v20.access.authentication.plugins.NetWeaverAuthentication;
import com.cyteto.v20.access.authentication.plugins.SamlAuthentication;
import com.cyteto.v20.access.authentication.plugins.SpnegoAuthentication;
import com.cyteto.v20.access.authentication.plugins.StandardLdapAuthentication;
import com.cyteto.v20.access.authentication.plugins.TicketAuthentication;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ConfigDatastore;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.util.SimpleCompoundComparable;

import java.util.Collection;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthenticationManager implements ServerComponent {
  
  
  
  /**
   * Null until getPlugins builds it and again after reload; keyed by a compound of the configured
   * execution order and a running counter.
   */
  private SortedMap<SimpleCompoundComparable, AuthenticationPlugin> plugins;
  
  /**
   * Login/password plugin put into the list when no Default config document is seen; built in the
   * constructor and again on reload.
   */
  private AuthenticationPlugin defaultPlugin;
  
  private AccessManager accessManager;
  
  private EncryptionManager encryptionManager;

  
  
  public AuthenticationManager( AccessManager accessManager, EncryptionManager encryptionManager ) {
    
    this.accessManager = accessManager;
    this.encryptionManager = encryptionManager;
    
    initializeDefaultAuthenticationPlugin();
    
  }

  
  
  /**
   * Synchronized so that concurrent first calls build the map only once.
   */
  public synchronized Collection<AuthenticationPlugin> getPlugins() {
    
    if ( plugins == null ) {
      
      plugins = new TreeMap<SimpleCompoundComparable, AuthenticationPlugin>();
      boolean isDefaultHandled = false;
      
      // Counts only plugins actually added, giving each its own second key part; e.g. two active
      // configs both with order 10 get keys (10, 0) and (10, 1).
      int counter = 0;
      
      for ( String name : ConfigDatastore.findAll( AuthenticationPluginConfig.DOCUMENTTYPE ) ) {
        
        // A failure for one document, such as an unknown method name thrown by createPlugin, is
        // logged and skipped so the remaining documents still load.
        try {
          
          AuthenticationPluginConfig config = AuthenticationPluginConfig.load( name );
          if ( config.getActive() ) {
            AuthenticationPlugin plugin = createPlugin( config );
            if ( plugin != null ) {
              int order = config.getExecutionOrder();
              SimpleCompoundComparable comparable = new SimpleCompoundComparable( order, counter++ );
              plugins.put( comparable, plugin );
            }
          }
          // A Default document suppresses the built-in default even when it is inactive or its
          // method yields no plugin.
          if ( "Default".equals( name ) ) {
            isDefaultHandled = true;
          }
          
        } catch ( Exception ex ) {
          
          BsmLogger.log( "Error creating authentication plugin", ex );
          
        }
        
      }
      
      
      if ( ! isDefaultHandled ) {
        // Puts the built-in default in at key (5, 0) when no Default document was seen.
        plugins.put( new SimpleCompoundComparable( 5, 0 ), defaultPlugin );
      }
      
    }
    
    // The TreeMap values view is live and in key order, so plugins added later through addPlugin
    // show up in it.
    return plugins.values();
    
  }

  
  
  /**
   * Most methods get a new plugin built from the config, while Ticket reuses the server's existing
   * TicketAuthentication component. Any other method, such as SaveLogin, yields null so getPlugins
   * skips it, and an unknown name throws ClassNotFoundException from forName.
   */
  private AuthenticationPlugin createPlugin( AuthenticationPluginConfig config ) throws ClassNotFoundException {
    
    AuthenticationMethod method = AuthenticationMethod.forName( config.getMethod() );
    if ( Objects.equals( method, AuthenticationMethod.NETWEAVER ) ) {
      return new NetWeaverAuthentication( config, accessManager, encryptionManager );
    } else if ( Objects.equals( method, AuthenticationMethod.STANDARD_LDAP ) ) {
      return new StandardLdapAuthentication( config, accessManager );
    } else if ( Objects.equals( method, AuthenticationMethod.TICKET ) ) {
      return (TicketAuthentication) Server.getServer().getComponentOfType( TicketAuthentication.class );
    } else if ( Objects.equals( method, AuthenticationMethod.SPNEGO ) ) {
      return new SpnegoAuthentication( config, accessManager );
    } else if ( Objects.equals( method, AuthenticationMethod.SAML ) ) {
      return new SamlAuthentication( config, accessManager );
    } else if ( Objects.equals( method, AuthenticationMethod.LOGIN_PASSWORD ) ) {
      return new LoginPasswordAuthentication( config, accessManager );
    } else {
      return null;
    }
    
  }

  
  
  @Override
  public void reload() {
    
    // The next getPlugins call rereads every document; plugins added through addPlugin are dropped
    // along with the cache.
    plugins = null;
    initializeDefaultAuthenticationPlugin();
    
  }
  
  
  
  /**
   * Falls back to a login/password plugin without configuration when the Default document is
   * absent or cannot be loaded.
   */
  private void initializeDefaultAuthenticationPlugin() {
    
    try {
      AuthenticationPluginConfig config = AuthenticationPluginConfig.load( "Default" );
      if ( config != null ) {
        defaultPlugin = new LoginPasswordAuthentication( config, accessManager );
      } else {
        defaultPlugin = new LoginPasswordAuthentication( accessManager );
      }
    } catch ( Exception ex ) {
      defaultPlugin = new LoginPasswordAuthentication( accessManager );
    }
    
  }

  
  
  public void loginSuccessful( Application application, User user, GuiRuntime guiRuntime ) {
    
    // Every plugin is told of the login, in key order.
    for ( AuthenticationPlugin plugin : getPlugins() ) {
      plugin.loginSuccessful( application, user, guiRuntime );
    }
    
  }

  
  
  /**
   * Asks each plugin that supports auto login, in order; the first result carrying an active user
   * wins, while results with no user or an inactive one are passed over and the next plugin is
   * tried.
   */
  public AutoLogin autoLogin( HttpServletRequest request, String clientId ) {
    
    for ( AuthenticationPlugin plugin : getPlugins() ) {
      if ( plugin.getAutoLoginSupported() ) {
        AutoLogin autoLogin = plugin.autoLogin( request, clientId );
        if ( autoLogin != null ) {
          User user = autoLogin.getUser();
          if ( user != null && user.getActive() ) {
            return autoLogin;
          }
        }
      }
    }
    
    return null; // Not logged in
    
  }
  
  
  
  public void clearAutoLogin( HttpServletResponse response, String clientId ) {
    
    for ( AuthenticationPlugin plugin : getPlugins() ) {
      plugin.clearAutoLogin( response, clientId );
    }
    
  }
  
  
  
  /**
   * True as soon as any plugin supports clearing auto login; false when the list is empty.
   */
  public boolean getSupportClearAutoLogin() {
    
    for ( AuthenticationPlugin plugin : getPlugins() ) {
      if ( plugin.getSupportClearAutoLogin() ) {
        return true;
      }
    }
    
    return false;
    
  }
  
  
  
  /**
   * Looks the single instance up among the server's components rather than creating one.
   */
  static public AuthenticationManager getInstance() {
    
    return (AuthenticationManager) Server.getServer( ).getComponentOfType( AuthenticationManager.class );
    
  }
  
  
  
  /**
   * getPlugins must run first because the map is null until built and the put below would
   * otherwise throw; it also loads the configured plugins alongside this one.
   */
  public void addPlugin( AuthenticationPlugin plugin, int executionOrder ) {
    
    // Make sure we have plugins now
    getPlugins();
    
    // The second key part is one past the current count; with three plugins loaded the new key is
    // (executionOrder, 4).
    this.plugins.put( 
        new SimpleCompoundComparable( executionOrder, plugins.size() + 1 ), 
        plugin
    );
    
  }
  
}
