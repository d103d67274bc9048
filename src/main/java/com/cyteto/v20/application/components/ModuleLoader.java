package com.cyteto.v20.application.components;

import com.cyteto.v20.J;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.components.impl.SimpleModuleConfig;
import com.cyteto.v20.document.Document;

import java.lang.reflect.Constructor;

import org.picocontainer.MutablePicoContainer;
import org.picocontainer.defaults.ConstructorInjectionComponentAdapter;

/**
 * Registers the modules configured in the Config datastore (documents of type "Module", files
 * config/Module_&lt;name&gt;.xml) in a container. A module document names the module class in
 * "Classname"; a module with "Active" set to false is left out. The module's constructor decides
 * its config class: the parameter that is a {@link ModuleConfig} is created from the module
 * document and registered beside the module, so the container can build the module by
 * constructor injection.
 */
public abstract class ModuleLoader {

  /**
   * Drops the modules registered before and registers the ones configured now.
   */
  public void reload( MutablePicoContainer container ) {
    for ( String name : ConfigDatastore.findAll( "Module" ) ) {
      Object key = SimpleModuleConfig.createComponentKey( name );
      container.unregisterComponent( key );
      try {
        Document document = ConfigDatastore.readConfigDocument( "Module", name );
        if ( document == null
          || ( document.hasValue( "Active" ) && !document.getValue( "Active" ).isNull() && !document.booleanValue( "Active" ) ) ) {
          continue;
        }
        String classname = document.stringValue( "Classname" );
        if ( J.isEmpty( classname ) ) {
          continue;
        }
        Class<?> moduleClass = Class.forName( PicoRepositories.getClassName( classname ) );
        registerConfig( container, moduleClass, document );
        container.registerComponent( new ConstructorInjectionComponentAdapter( key, moduleClass ) );
      }
      catch ( Exception ex ) {
        BsmLogger.logger.error( "Module '" + name + "' could not be loaded", ex );
      }
    }
  }


  private void registerConfig( MutablePicoContainer container, Class<?> moduleClass, Document document )
    throws Exception {
    for ( Constructor<?> constructor : moduleClass.getConstructors() ) {
      for ( Class<?> parameter : constructor.getParameterTypes() ) {
        if ( ModuleConfig.class.isAssignableFrom( parameter ) ) {
          Object config = parameter.getConstructor( Document.class ).newInstance( document );
          container.unregisterComponent( parameter );
          container.registerComponentInstance( parameter, config );
          return;
        }
      }
    }
  }

}
