package com.cyteto.v20.datastore.util;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Type-safe enumeration of how the words of a search text are combined: every word must be found
 * (And), any word (Or), or the whole text as it was typed (Phrase).
 */
public class WordQueryType
  implements Serializable, ProgrammingConstants
{

  public static final String COLLECTION_NAME = "WordQueryType";

  private final String name;

  /**
   * Registers the names of all types in the server collection COLLECTION_NAME. The object built
   * here is none of the constants.
   */
  public WordQueryType( ServerCollectionManager serverCollectionManager )
  {
    name = null;
    ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
    for ( int i = 0; i < VALS.length; i ++ )
      collection.add( Value.create( VALS[i].getName() ) );
  }

  @Override
  public String getCollectionName()
  {
    return COLLECTION_NAME;
  }

  /**
   * Must stay above the constants so the counter is initialized before they draw their ordinals.
   */
  private static int nextOrdinal = 0;
  private final int ordinal = nextOrdinal++;

  private WordQueryType( String name )
  {
    this.name = name;
  }

  @Override
  public String getName()
  {
    return name;
  }

  public final static WordQueryType AND = new WordQueryType( "And" );
  public final static WordQueryType OR = new WordQueryType( "Or" );
  public final static WordQueryType PHRASE = new WordQueryType( "Phrase" );

  public final static WordQueryType DEFAULT = AND;

  /**
   * Must list the constants in declaration order, because readResolve uses the ordinal as the
   * index.
   */
  private final static WordQueryType[] VALS =
    { WordQueryType.AND
    , WordQueryType.OR
    , WordQueryType.PHRASE
    };

  private Object readResolve() throws ObjectStreamException
  {
    return VALS[ordinal];
  }

  /**
   * Exact, case-sensitive match on the name; an unknown name or null throws
   * ClassNotFoundException.
   */
  public static WordQueryType forName( String name )
    throws ClassNotFoundException
  {
    for ( int i = 0; i < VALS.length; i ++ )
      if ( VALS[i].name.equals( name ) )
        return VALS[i];
    throw new ClassNotFoundException( "Invalid WordQueryType name: '" + name + "'" );
  }

  @Override
  public ProgrammingConstants getDefault()
  {
    return DEFAULT;
  }

}
