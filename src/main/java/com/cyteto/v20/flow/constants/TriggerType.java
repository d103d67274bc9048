package com.cyteto.v20.flow.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

/**
 * Type-safe enumeration of the ways a flow is started: by hand, or at the times of a cron expression.
 */
public class TriggerType
  implements ProgrammingConstants
{

  public static final String COLLECTION_NAME = "TriggerType";

  private final String name;

  /**
   * The component instance: publishes the names of the constants as the collection
   * {@link #COLLECTION_NAME}.
   */
  public TriggerType( ServerCollectionManager serverCollectionManager )
  {
    name = null;
    ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
    for ( Object constant : getAll() ) {
      collection.add( Value.create( ((TriggerType) constant).getName() ) );
    }
  }

  private TriggerType( String name )
  {
    this.name = name;
  }

  public final static TriggerType MANUAL = new TriggerType( "Manual" );
  public final static TriggerType CRON = new TriggerType( "Cron" );

  public final static TriggerType DEFAULT = MANUAL;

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
