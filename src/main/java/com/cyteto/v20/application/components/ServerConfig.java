/*
 * Holds the server's three component repositories, one each for server, client and application
 * components, each created once in the constructor and handed out through the getters.
 */
package com.cyteto.v20.application.components;

import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.impl.BSMApplicationComponentRepository;
import com.cyteto.v20.application.components.impl.BSMClientComponentRepository;
import com.cyteto.v20.application.components.impl.BSMServerComponentRepository;

import java.io.Serializable;

/**
 * Configuration of the server.
 * 
 * It contains a set of component repositories: Server components, client
 * components and application components.
 * 
 */
public class ServerConfig implements Serializable {

  private static final long serialVersionUID = 1L;



  /**
   * Set only at construction; the getters return these same instances, so changes made through
   * them are shared by every caller.
   */
  private ComponentRepository serverComponents;
  
  private ComponentRepository clientComponents;
  
  private ComponentRepository applicationComponents;



  public ServerConfig() {
    this.serverComponents = new BSMServerComponentRepository();
    this.clientComponents = new BSMClientComponentRepository();
    this.applicationComponents = new BSMApplicationComponentRepository();
  }
  
  

  public ComponentRepository getServerComponents() {
    return serverComponents;
  }



  public ComponentRepository getClientComponents() {
    return clientComponents;
  }



  public ComponentRepository getApplicationComponents() {
    return applicationComponents;
  }
  
  
  

  /**
   * @deprecated use Fullname
   */
  @Deprecated
  public String fullname( String fileName ) {
    // Delegates to Fullname.fullname and is kept only for callers of this instance method.
    return Fullname.fullname( fileName );
  }

}
