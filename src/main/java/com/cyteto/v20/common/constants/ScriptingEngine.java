/*
 * A type-safe enumeration of four script languages, with the same constant, ordinal, lookup and
 * collection-registration scheme as the other constant classes here; getDefault gives GROOVY.
 * fromFileExtension maps a file name to a constant by its suffix and falls back to that default.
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

public class ScriptingEngine
  implements Comparable, Serializable, ProgrammingConstants
{

  public static final String COLLECTION_NAME = "ScriptingEngine";

  private final String name;

  public ScriptingEngine( ServerCollectionManager serverCollectionManager )
  {
    name = null;
    ReloadableCollection collection = new SimpleServerCollection( serverCollectionManager, COLLECTION_NAME );
    Iterator i = getAll().iterator();
    while ( i.hasNext() ) {
      ScriptingEngine scriptingEngine = (ScriptingEngine) i.next();
      collection.add( Value.create( scriptingEngine.getName() ) );
    }
  }


  /**
   * Compares lowercased suffixes, so "Report.JS" gives JS and "build.Groovy" gives GROOVY. Any
   * other suffix, or none, returns DEFAULT, which is GROOVY. The suffixes include the dot, so a
   * bare name "js" falls through to the default. A null filename throws NullPointerException.
   */
  public static ScriptingEngine fromFileExtension( String filename )
  {
    if ( filename.toLowerCase().endsWith( ".js" ) )
      return JS;
    else if ( filename.toLowerCase().endsWith( ".bsh" ) )
      return BSH;
    else if ( filename.toLowerCase().endsWith( ".groovy" ) )
      return GROOVY;
    else if ( filename.toLowerCase().endsWith( ".java" ) )
      return JAVA;
    else
      return DEFAULT;
  }


  public String getCollectionName()
  {
    return COLLECTION_NAME;
  }

  private static int nextOrdinal = 0;
  private final int ordinal = nextOrdinal++;

  private ScriptingEngine( String name )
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
    return ordinal - ( (ScriptingEngine) object ).ordinal;
  }

  /**
   * Declaration order fixes the ordinals as BSH 0, JS 1, JAVA 2, GROOVY 3, and VALS below must
   * repeat that order.
   */
  public final static ScriptingEngine BSH = new ScriptingEngine( "bsh" );
  public final static ScriptingEngine JS = new ScriptingEngine( "js" );
  public final static ScriptingEngine JAVA = new ScriptingEngine( "java" );
  public final static ScriptingEngine GROOVY = new ScriptingEngine( "groovy" );

  public final static ScriptingEngine DEFAULT = GROOVY;

  private final static ScriptingEngine[] VALS =
    { ScriptingEngine.BSH
    , ScriptingEngine.JS
    , ScriptingEngine.JAVA
    , ScriptingEngine.GROOVY
    };

  /**
   * Works only because VALS matches declaration order, and it turns a deserialized copy back into
   * the shared constant.
   */
  private Object readResolve() throws ObjectStreamException
  {
    return VALS[ordinal];
  }

  /**
   * Names are the lowercase strings given above, matched exactly: "groovy" is found, but "Groovy"
   * throws ClassNotFoundException.
   */
  public static ScriptingEngine forName( String name )
    throws ClassNotFoundException
  {
    for ( int i = 0; i < VALS.length; i ++ )
      if ( VALS[i].name.equals( name ) )
        return VALS[i];
    throw new ClassNotFoundException( "Invalid ScriptingEngine name: '" + name + "'" );
  }

  public ScriptingEngine create( String name )
    throws ClassNotFoundException
  {
    return ScriptingEngine.forName( name );
  }

  public void reload()
  {
  }

  public List getAll()
  {
    return Arrays.asList( VALS );
  }

  public static ScriptingEngine[] all()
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

}
