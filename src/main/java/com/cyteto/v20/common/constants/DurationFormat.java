package com.cyteto.v20.common.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.Value;

/**
 * Server collection "DurationFormat": the codes of the styles a duration is shown in, as
 * util.Duration formats them: 1 hours, 2 days, 3 days and hours. The captions come from category
 * Value.DurationFormat.
 */
public class DurationFormat extends SimpleServerCollection implements ServerComponent
{

  private static final long serialVersionUID = 1L;

  public static final String COLLECTION_NAME = "DurationFormat";

  private static final int STYLES = 3;


  public DurationFormat( ServerCollectionManager serverCollectionManager )
  {
    super( serverCollectionManager, COLLECTION_NAME );
    for ( int style = 1; style <= STYLES; style ++ )
      add( new Value( style ) );
  }

}
