/*
 * There are four tap kinds, built by the private constructor. The public constructor takes the
 * collection manager and makes a component instance with a null name, which only publishes the
 * names of the kinds as the server collection TapType. getDefault returns SQL.
 */
package com.cyteto.v20.flow.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

/**
 * Type-safe enumeration of the kinds of storage a tap reads its items from.
 */
public class TapType
  implements ProgrammingConstants
{

  public static final String COLLECTION_NAME = "TapType";

  private final String name;

  /**
   * The component instance: publishes the names of the constants as the collection
   * {@link #COLLECTION_NAME}.
   */
  public TapType( ServerCollectionManager serverCollectionManager )
  {
    // The component instance is not itself a tap kind, so its name stays null.
    name = null;
    ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
    // Every constant from getAll is cast to TapType, and each name becomes one Value in the
    // collection.
    for ( Object constant : getAll() ) {
      collection.add( Value.create( ((TapType) constant).getName() ) );
    }
  }

  private TapType( String name )
  {
    this.name = name;
  }

  public final static TapType SQL = new TapType( "Sql" );
  public final static TapType LDAP = new TapType( "Ldap" );
  public final static TapType XML = new TapType( "Xml" );
  public final static TapType FILE = new TapType( "File" );

  public final static TapType DEFAULT = SQL;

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
