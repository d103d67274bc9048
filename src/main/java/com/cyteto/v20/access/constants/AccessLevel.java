/*
 * Defines the six shared access levels 0 to 5, each with the name used in configs. VALS holds them
 * by level, so the level is also the array index. forName finds a level by its name. readResolve
 * maps a deserialized level back to the shared instance. The public constructor only publishes the
 * level names into a server collection.
 */
package com.cyteto.v20.access.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The access levels 0 to 5, as used by AccessManager.getAccessCode, with the name of each as it
 * stands in configs (e.g. the lowest level a condition asks for).
 */
public class AccessLevel
    implements Serializable, ProgrammingConstants, ServerComponent
{

  private static final long serialVersionUID = 1L;

  public static final String COLLECTION_NAME = "AccessLevel";


  /**
   * Instance used only to publish every level name into the server collection. Its name stays
   * null.
   */
  public AccessLevel( ServerCollectionManager serverCollectionManager ) {
    // Level -1 keeps this publishing instance outside the range 0 to 5.
    name = null;
    level = -1;
    ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
    for ( AccessLevel accessLevel : VALS ) {
      // Adds the names in order of level, from AccessDenied (0) to AllRights (5).
      collection.add( Value.create( accessLevel.getName() ) );
    }
  }


  private final String name;

  private final byte level;


  private AccessLevel( String name, int level ) {
    this.name = name;
    this.level = (byte) level;
  }


  /**
   * These constants must stay declared before VALS: static fields are initialized in textual
   * order, so VALS would otherwise be filled with nulls.
   */
  public static final AccessLevel ACCESS_DENIED = new AccessLevel( "AccessDenied", 0 );

  public static final AccessLevel EXISTENCE = new AccessLevel( "Existence", 1 );

  public static final AccessLevel READ = new AccessLevel( "Read", 2 );

  public static final AccessLevel WRITE = new AccessLevel( "Write", 3 );

  public static final AccessLevel FULL = new AccessLevel( "Full", 4 );

  public static final AccessLevel ALL_RIGHTS = new AccessLevel( "AllRights", 5 );

  /**
   * Indexed by level.
   */
  private static final AccessLevel[] VALS = {
      ACCESS_DENIED,
      EXISTENCE,
      READ,
      WRITE,
      FULL,
      ALL_RIGHTS
  };


  @Override
  public String getName() {
    return name;
  }


  /**
   * The access code, 0 (no access) to 5 (all rights).
   */
  public byte getLevel() {
    return level;
  }


  @Override
  public String getCollectionName() {
    return COLLECTION_NAME;
  }


  @Override
  public ProgrammingConstants getDefault() {
    // WRITE is level 3.
    return WRITE;
  }


  @Override
  public String toString() {
    return getName();
  }


  private Object readResolve() throws ObjectStreamException {
    // Returns the shared instance, so == comparisons still hold after deserialization. For
    // example, a deserialized READ has level 2 and resolves to VALS[2].
    return VALS[ level ];
  }


  public static AccessLevel forName( String name ) throws ClassNotFoundException {
    for ( AccessLevel accessLevel : VALS ) {
      // The match is case-sensitive, so "read" finds nothing and the method throws.
      if ( accessLevel.name.equals( name ) ) {
        return accessLevel;
      }
    }
    throw new ClassNotFoundException( "Invalid AccessLevel name: '" + name + "'" );
  }

}
