package com.cyteto.v20.common;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.document.ComparatorEnum;
import com.cyteto.v20.document.Value;

import org.picocontainer.Startable;

/**
 * The comparison operators of queries, conditions and value based formats. Type is the typed form;
 * Value and QueryExpression keep the byte codes (Value.EQUAL ... Value.LINKS_TO), and text such as
 * IDQL and stored formats uses the short names of {@link ComparatorEnum} ("=", "!=", "~*" ...).
 * As a server component it publishes the names of all Type constants as the server collection
 * "Comparator", whose captions come from category Value.Comparator.
 */
public class Comparator extends SimpleServerCollection implements Startable, ServerComponent {


  private static final long serialVersionUID = 1L;


  /**
   * Declared in the order of the Value byte codes, so the ordinal of a constant is its code.
   */
  public enum Type {

    Equal,
    NotEqual,
    Less,
    LessOrEqual,
    Greater,
    GreaterOrEqual,
    StartsWith,
    EndsWith,
    ContainsText,
    ContainsElement,
    LinksTo

  };


  public static final String NAME = "Comparator";


  public Comparator( ServerCollectionManager serverCollectionManager ) {
    super( serverCollectionManager, Comparator.NAME );

    for( Type type : Type.values() )
      add( new Value( type.name() ) );
  }


  /**
   * The Value code of the comparator, e.g. Value.LESS for Less.
   */
  public static byte toByte( Type type ) {
    return (byte) type.ordinal();
  }


  /**
   * The comparator of a Value code; a code outside Value.EQUAL to Value.LINKS_TO throws
   * IllegalArgumentException.
   */
  public static Type fromByte( byte code ) {
    if ( code < 0 || code >= Type.values().length ) {
      throw new IllegalArgumentException( "Invalid comparator code: " + code );
    }
    return Type.values()[code];
  }


  /**
   * The short name, e.g. "<=" for LessOrEqual, as written in IDQL and in stored formats.
   */
  public static String toShort( Type type ) {
    byte code = toByte( type );
    for ( Object comparator : ComparatorEnum.getAll() ) {
      if ( ( (ComparatorEnum) comparator ).getValueComparator() == code ) {
        return ( (ComparatorEnum) comparator ).getName();
      }
    }
    throw new IllegalArgumentException( "No short name for comparator " + type );
  }


  /**
   * Reads a short name (exact match, e.g. "=" or "~*"). An unknown name throws
   * IllegalArgumentException.
   */
  public static Type fromShort( String shortName ) {
    try {
      return fromByte( ComparatorEnum.forName( shortName ).getValueComparator() );
    }
    catch ( ClassNotFoundException ex ) {
      throw new IllegalArgumentException( ex.getMessage(), ex );
    }
  }


  @Override
  public void start() {
  }


  @Override
  public void stop() {
  }


}
