package com.cyteto.v20.workflow;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Type-safe enumeration of how many voters decide a ballot: ALL voters, ONE voter, or SOME, i.e.
 * the minimum count of the ballot configuration.
 */
public class BallotMode
  implements Serializable, ProgrammingConstants
{

  private static final long serialVersionUID = 1L;

  public static final String COLLECTION_NAME = "WorkflowVotingMode";

  private final String name;

  public BallotMode( ServerCollectionManager serverCollectionManager )
  {
    name = null;
    ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
    for ( BallotMode mode : VALS_LIST() ) {
      collection.add( Value.create( mode.getName() ) );
    }
  }

  private BallotMode( String name )
  {
    this.name = name;
  }

  /**
   * Must stay above the constants so the counter is initialized before they draw their ordinals.
   */
  private static int nextOrdinal = 0;
  private final int ordinal = nextOrdinal++;

  public final static BallotMode ALL = new BallotMode( "All" );
  public final static BallotMode ONE = new BallotMode( "One" );
  public final static BallotMode SOME = new BallotMode( "Some" );

  public final static BallotMode DEFAULT = ALL;

  /**
   * Lists the constants in declaration order, because readResolve uses the ordinal as an index.
   */
  private final static BallotMode[] VALS = { ALL, ONE, SOME };

  private static List<BallotMode> VALS_LIST()
  {
    return Arrays.asList( VALS );
  }

  private Object readResolve() throws ObjectStreamException
  {
    return VALS[ordinal];
  }

  @Override
  public String getCollectionName()
  {
    return COLLECTION_NAME;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public String toString()
  {
    return getName();
  }

  public static BallotMode forName( String name )
    throws ClassNotFoundException
  {
    for ( int i = 0; i < VALS.length; i ++ )
      if ( VALS[i].name.equals( name ) )
        return VALS[i];
    throw new ClassNotFoundException( "Invalid BallotMode name: '" + name + "'" );
  }

  @Override
  public void reload()
  {
  }

  @Override
  public List getAll()
  {
    return VALS_LIST();
  }

  @Override
  public ProgrammingConstants getDefault()
  {
    return DEFAULT;
  }

}
