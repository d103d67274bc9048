package com.cyteto.v20.application.components;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.picocontainer.Startable;

/**
 * A type-safe set of named constants that is registered as a server component and publishes its
 * names as the server collection {@link #getCollectionName()} when the container creates it. That
 * instance is no constant itself; it gives access to all constants and the default one.
 */
public interface ProgrammingConstants extends ServerComponent, Startable, RegisteredCollection {

  String getName();

  ProgrammingConstants getDefault();


  /**
   * @return all constants (the public static final fields of the class's own type), in
   *         declaration order
   */
  default List getAll() {
    List<Object> all = new ArrayList<Object>();
    for ( Field field : getClass().getDeclaredFields() ) {
      int modifiers = field.getModifiers();
      if ( Modifier.isPublic( modifiers ) && Modifier.isStatic( modifiers ) && Modifier.isFinal( modifiers )
        && field.getType() == getClass() ) {
        try {
          Object constant = field.get( null );
          if ( constant != null && !all.contains( constant ) ) {
            all.add( constant );
          }
        }
        catch ( IllegalAccessException ex ) {
          throw new IllegalStateException( ex );
        }
      }
    }
    return all;
  }


  /**
   * The constants are published when the instance is created; starting does nothing more.
   */
  @Override
  default void start() {
  }


  @Override
  default void stop() {
  }

}
