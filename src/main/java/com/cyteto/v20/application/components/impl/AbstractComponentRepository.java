/*
 * Base for repositories that collect a fixed set of component classes and register them into a
 * PicoContainer. Subclasses fill the set in addClasses, which the constructor calls once, and they
 * state their context through isServerContext and isClientContext. registerAll walks the stored
 * classes and warns when a class lacks the interface its context expects. It then registers each
 * class, replacing any earlier registration of that class.
 */
package com.cyteto.v20.application.components.impl;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.application.components.ClientComponent;
import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.components.ComponentRepository;
import com.cyteto.v20.application.components.InstantiatingComponent;
import com.cyteto.v20.application.components.ServerComponent;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.IteratorUtils;
import org.apache.log4j.Logger;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.defaults.ConstructorInjectionComponentAdapter;

public abstract class AbstractComponentRepository 
    implements ComponentRepository, Serializable {

  private static final long serialVersionUID = 1L;
  
  
  
  private Class<? extends Component>[] componentClasses;

  
  
  @SuppressWarnings("unchecked")
  public AbstractComponentRepository() {

    // addClasses runs inside this constructor, before the subclass's field initializers, so
    // implementations must not depend on their own fields; the HashSet drops duplicate classes and
    // keeps no order.
    Set<Class<? extends Component>> classes = new HashSet<Class<? extends Component>>();
    addClasses( classes );
    this.componentClasses = (Class<? extends Component>[]) IteratorUtils.toArray(
        classes.iterator(), Class.class );
    
  }
  
  
  
  protected abstract void addClasses( Set<Class<? extends Component>> classes );
  
  

  @Override
  public Class<? extends Component>[] getComponentClasses() {
    return componentClasses;
  }
  
  
  
  @Override
  @SuppressWarnings("unchecked")
  public void registerAll( MutablePicoContainer mpc ) {

    Logger l = Logger.getLogger( "bsm" );
    
    for ( int i = 0; i < componentClasses.length; ++i ) {

      Class<? extends Component> c = (Class<? extends Component>) componentClasses[i];

      // Server plus client context expects ClientComponent, server alone expects ServerComponent,
      // and any non-server context expects ApplicationComponent; a mismatch only logs a warning,
      // and the class is still registered.
      if ( isServerContext() ) {
        
        if ( isClientContext() ) {

          if ( !ClientComponent.class.isAssignableFrom( c ) ) {
            l.warn( "Warning: component " + c + " is registered in client context but is not an instance of ClientComponent" );
          }

        }

        else {
          
          if ( !ServerComponent.class.isAssignableFrom( c ) ) {
            l.warn( "Warning: component " + c + " is registered in server context but is not an instance of ServerComponent" );
          }
          
        }
        
      }

      else {

        if ( !ApplicationComponent.class.isAssignableFrom( c ) ) {
          
          l.warn( "Warning: component " + c + " is registered in application context but is not an instance of ApplicationComponent" );
        
        }

      }
      
      // Removing the key first lets a later registerAll on the same container replace the class
      // instead of clashing with an existing key.
      mpc.unregisterComponent( c );
      
      // InstantiatingComponent classes get a plain constructor injection adapter, while all other
      // classes go through registerComponentImplementation.
      if ( InstantiatingComponent.class.isAssignableFrom( c ) ) {

        mpc.registerComponent( new ConstructorInjectionComponentAdapter( c, c ) );
        
      }
      
      else {
        
        mpc.registerComponentImplementation( c );
        
      }

    }
    
  }
  
  
  
  public abstract boolean isServerContext();
  
  
  
  public abstract boolean isClientContext();
  
  
  
}
