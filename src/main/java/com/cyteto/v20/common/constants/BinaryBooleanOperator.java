package com.cyteto.v20.common.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Type-safe enumeration of the operators that combine two booleans, as used for compound
 * conditions and for combining ballots in workflows.
 */
public class BinaryBooleanOperator
  implements Serializable, ProgrammingConstants
{

  public static final String COLLECTION_NAME = "BinaryBooleanOperator";

  private final String name;

  /**
   * Registers the names of all operators in the server collection COLLECTION_NAME. The object built
   * here is none of the constants.
   */
  public BinaryBooleanOperator( ServerCollectionManager serverCollectionManager )
  {
    name = null;
    ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
    for ( int i = 0; i < VALS.length; i ++ )
      collection.add( Value.create( VALS[i].getName() ) );
  }

  public String getCollectionName()
  {
    return COLLECTION_NAME;
  }

  /**
   * Must stay above the constants so the counter is initialized before they draw their ordinals.
   */
  private static int nextOrdinal = 0;
  private final int ordinal = nextOrdinal++;

  private BinaryBooleanOperator( String name )
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  /**
   * These names are the keys forName matches exactly.
   */
  public final static BinaryBooleanOperator AND = new BinaryBooleanOperator( "And" );
  public final static BinaryBooleanOperator OR = new BinaryBooleanOperator( "Or" );

  public final static BinaryBooleanOperator DEFAULT = AND;

  /**
   * Must list the constants in declaration order, because readResolve uses the ordinal as the
   * index.
   */
  private final static BinaryBooleanOperator[] VALS =
    { BinaryBooleanOperator.AND
    , BinaryBooleanOperator.OR
    };

  /**
   * Maps a deserialized copy back to its singleton so that == comparisons hold.
   */
  private Object readResolve() throws ObjectStreamException
  {
    return VALS[ordinal];
  }

  /**
   * Exact, case-sensitive match on the name; an unknown name or null throws
   * ClassNotFoundException.
   */
  public static BinaryBooleanOperator forName( String name )
    throws ClassNotFoundException
  {
    for ( int i = 0; i < VALS.length; i ++ )
      if ( VALS[i].name.equals( name ) )
        return VALS[i];
    throw new ClassNotFoundException( "Invalid BinaryBooleanOperator name: '" + name + "'" );
  }

  public ProgrammingConstants getDefault()
  {
    return DEFAULT;
  }

}
