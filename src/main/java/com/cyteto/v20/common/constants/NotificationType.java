/*
 * A type-safe enumeration of four notification channels, built like the other constant classes
 * here. It uses a private constructor, ordinals from a static counter, VALS as the lookup list,
 * and a public constructor that registers the names in a NotificationType server collection. Its
 * own addition is the pair isInternal and isExternal, which treat ALL as both internal and
 * external mail.
 */
package com.cyteto.v20.common.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class NotificationType
  implements Comparable, Serializable, ProgrammingConstants
{

  public static final String COLLECTION_NAME = "NotificationType";

  private final String name;

  public NotificationType( ServerCollectionManager serverCollectionManager )
  {
    name = null;
    ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
    Iterator i = getAll().iterator();
    while ( i.hasNext() ) {
      NotificationType notificationType = (NotificationType) i.next();
      collection.add( Value.create( notificationType.getName() ) );
    }
  }

  public String getCollectionName()
  {
    return COLLECTION_NAME;
  }

  private static int nextOrdinal = 0;
  private final int ordinal = nextOrdinal++;

  private NotificationType( String name )
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public String toString()
  {
    return getName();
  }

  public int compareTo( Object object )
  {
    return ordinal - ( (NotificationType) object ).ordinal;
  }

  public final static NotificationType NONE = new NotificationType( "None" );
  public final static NotificationType INTERNAL_MAIL = new NotificationType( "InternalMail" );
  public final static NotificationType EXTERNAL_MAIL = new NotificationType( "ExternalMail" );
  public final static NotificationType ALL = new NotificationType( "All" );

  /**
   * getDefault returns NONE here, not null as in NamedPeriod.
   */
  public final static NotificationType DEFAULT = NONE;

  /**
   * Same order as the declarations above, so each constant's ordinal equals its index here: NONE
   * 0, INTERNAL_MAIL 1, EXTERNAL_MAIL 2, ALL 3.
   */
  private final static NotificationType[] VALS =
    { NotificationType.NONE
    , NotificationType.INTERNAL_MAIL
    , NotificationType.EXTERNAL_MAIL
    , NotificationType.ALL
    };

  /**
   * Indexes VALS directly by ordinal, which depends on the array staying in declaration order.
   * Reordering either list would resolve deserialized objects to a different constant.
   */
  private Object readResolve() throws ObjectStreamException
  {
    return VALS[ordinal];
  }

  /**
   * An exact, case-sensitive name match with no spelling fallback, so any other string throws
   * ClassNotFoundException.
   */
  public static NotificationType forName( String name )
    throws ClassNotFoundException
  {
    for ( int i = 0; i < VALS.length; i ++ )
      if ( VALS[i].name.equals( name ) )
        return VALS[i];
    throw new ClassNotFoundException( "Invalid NotificationType name: '" + name + "'" );
  }

  public NotificationType create( String name )
    throws ClassNotFoundException
  {
    return NotificationType.forName( name );
  }

  public void reload()
  {
  }

  public List getAll()
  {
    return Arrays.asList( VALS );
  }

  public static NotificationType[] all()
  {
    return VALS;
  }

  public ProgrammingConstants getDefault()
  {
    return DEFAULT;
  }

  public void start() {}

  public void stop() {}

  public int getOrder()
  {
    return Integer.MIN_VALUE;
  }

  public boolean isInternal()
  {
    return isInternal( this );
  }

  /**
   * Identity checks against the shared constants: INTERNAL_MAIL and ALL return true, while
   * EXTERNAL_MAIL, NONE and null return false.
   */
  public static boolean isInternal( NotificationType notification )
  {
    return ( notification == INTERNAL_MAIL || notification == ALL );
  }

  public boolean isExternal()
  {
    return isExternal( this );
  }

  /**
   * The mirror of isInternal: EXTERNAL_MAIL and ALL are external, so ALL counts on both sides.
   */
  public static boolean isExternal( NotificationType notification )
  {
    return ( notification == EXTERNAL_MAIL || notification == ALL );
  }

}
