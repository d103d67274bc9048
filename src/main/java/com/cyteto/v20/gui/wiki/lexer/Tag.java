/*
 * Represents a parsed wiki tag: either a bare attribute name or a map of key/value attributes,
 * plus container open and close flags. toString rebuilds the source form, doubling the leading or
 * trailing bracket for container tags. fixContainer and fixSingleTag drop those flags for any tag
 * other than code, fieldset and toolbar.
 */
package com.cyteto.v20.gui.wiki.lexer;

import com.cyteto.v20.gui.wiki.parser.Node;

import java.util.HashMap;
import java.util.Map;

public class Tag extends Node implements Element {

  public Map<String, String> attributes = new HashMap<>();

  /**
   * Bare name such as "code" or "separator"; when set, has() and toString ignore the attributes
   * map.
   */
  public String attribute;

  /**
   * Rendered as a doubled leading bracket, so a container-open code tag prints as "<<code>".
   */
  public boolean isContainerOpen;

  public boolean isContainerClose;

  public void put( String attribute, String value ) {
    attributes.put( attribute, value );
  }

  public String get( String attribute ) {
    return attributes.get( attribute );
  }

  public String get( String attribute, String defaultValue ) {
    String value = attributes.get( attribute );
    return value!=null ? value : defaultValue;
  }

  public void set( String attribute ) {
    this.attribute = attribute;
  }

  public void setContainerOpen( boolean isContainerOpen ) {
    this.isContainerOpen = isContainerOpen;
  }

  public void setContainerClose( boolean isContainerClose ) {
    this.isContainerClose = isContainerClose;
  }

  public boolean isCode() {
    return attribute!=null  &&  attribute.equalsIgnoreCase( "code" );
  }

  /**
   * Compares case-insensitively against the bare attribute if one is set; otherwise checks the map
   * with a case-sensitive key lookup.
   */
  public boolean has( String s ) {
    if( attribute!=null ) {
      return attribute.equalsIgnoreCase( s );
    }
    return attributes.containsKey( s );
  }

  public boolean isValid() {
    return attribute!=null  ||  attributes.size() > 0;
  }

  public boolean supportContainer() {
    return isCode() || has( "fieldset" ) || has( "toolbar" );
  }

  public void fixContainer() {
    if( isContainerOpen  || isContainerClose ) {
      if( !supportContainer() ) {
        isContainerOpen = false;
        isContainerClose = false;
      }
    }
  }

  public void fixSingleTag() {
    if( isContainerOpen ) {
      if( !supportContainer() ) {
        isContainerOpen = false;
      }
    }
  }

  @Override
  public String format() {
    return toString();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder( "<" );
    if( isContainerOpen ) {
      sb.append( '<' );
    }
    if( attribute!=null  ) {
      sb.append( attribute );
    } else {
      int i = 0;
      // Entries are joined with ';' in HashMap iteration order, so the order of attributes in the
      // source is not kept.
      for( Map.Entry<String, String> e : attributes.entrySet() ) {
        if( i>0 ) {
          sb.append( ';' );
        }
        sb.append( e.getKey() ).append( '=' ).append( e.getValue() );
        i = i + 1;
      }
    }
    if( isContainerClose ) {
      sb.append( '>' );
    }
    sb.append( '>' );
    return sb.toString();
  }

  public boolean isValue() {
    return has( "value" );
  }

}
