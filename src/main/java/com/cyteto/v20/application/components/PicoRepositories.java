package com.cyteto.v20.application.components;

import com.cyteto.v20.application.components.impl.BSMApplicationComponentRepository;
import com.cyteto.v20.application.components.impl.BSMClientComponentRepository;
import com.cyteto.v20.application.components.impl.BSMServerComponentRepository;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps component names as written in configurations to class names. A name may carry the prefix
 * "pico:", and a simple class name (without package) is resolved against the classes of the
 * core's component repositories. Any other name is returned unchanged.
 */
public class PicoRepositories {

  private static final String PREFIX = "pico:";

  private static Map<String, String> simpleNames;


  public static String getClassName( String name ) {
    if ( name == null ) {
      return null;
    }
    if ( name.startsWith( PREFIX ) ) {
      name = name.substring( PREFIX.length() );
    }
    if ( name.indexOf( '.' ) < 0 ) {
      String className = getSimpleNames().get( name );
      if ( className != null ) {
        return className;
      }
    }
    return name;
  }


  private static synchronized Map<String, String> getSimpleNames() {
    if ( simpleNames == null ) {
      Map<String, String> names = new HashMap<String, String>();
      ComponentRepository[] repositories = {
        new BSMServerComponentRepository(),
        new BSMClientComponentRepository(),
        new BSMApplicationComponentRepository() };
      for ( ComponentRepository repository : repositories ) {
        for ( Class<? extends Component> c : repository.getComponentClasses() ) {
          names.put( c.getSimpleName(), c.getName() );
        }
      }
      simpleNames = names;
    }
    return simpleNames;
  }

}
