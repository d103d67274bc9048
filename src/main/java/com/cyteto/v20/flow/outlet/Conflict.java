package com.cyteto.v20.flow.outlet;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

/**
 * Type-safe enumeration of the ways an outlet handles an item that already exists where it writes: overwrite it, skip the new item, or report an error.
 */
public class Conflict
  implements ProgrammingConstants
{

  public static final String COLLECTION_NAME = "Conflict";

  private final String name;

  /**
   * The component instance: publishes the names of the constants as the collection
   * {@link #COLLECTION_NAME}.
   */
  public Conflict( ServerCollectionManager serverCollectionManager )
  {
    name = null;
    ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
    for ( Object constant : getAll() ) {
      collection.add( Value.create( ((Conflict) constant).getName() ) );
    }
  }

  private Conflict( String name )
  {
    this.name = name;
  }

  public final static Conflict OVERWRITE = new Conflict( "Overwrite" );
  public final static Conflict SKIP = new Conflict( "Skip" );
  public final static Conflict ERROR = new Conflict( "Error" );

  public final static Conflict DEFAULT = SKIP;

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
  public ProgrammingConstants getDefault()
  {
    return DEFAULT;
  }

}
