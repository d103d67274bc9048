package com.cyteto.v20.chart;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.locale.Translator;

import java.util.HashMap;
import java.util.Map;

/**
 * One cell of a chart spreadsheet: a value, an optional value format for display, and layout
 * properties such as "BGCOLOR" (e.g. "#EEEEEE"), "FONT.SIZE" (HTML size 1 to 7) and
 * "FONT.STYLE" ("BOLD", "ITALIC").
 */
public class Cell {

  private Value value;
  private ValueFormat format;
  private Map<String,String> properties = new HashMap<String,String>();


  public Cell( String text ) {
    this( new Value( text ), null );
  }


  public Cell( Value value, ValueFormat format ) {
    this.value = value == null ? new Value( (String) null ) : value;
    this.format = format;
  }


  /**
   * A new cell with the same value, format and properties.
   */
  public Cell( Cell original ) {
    this( original.value, original.format );
    properties.putAll( original.properties );
  }


  public Value getValue() {
    return value;
  }


  /**
   * The numeric value; 0 for an empty cell.
   */
  public double getNumber() {
    return value.isNull() ? 0 : value.doubleValue();
  }


  /**
   * The raw value as text, without the value format.
   */
  public String getString() {
    return value.stringValue();
  }


  public void setFormat( ValueFormat format ) {
    this.format = format;
  }


  /**
   * The value as it is displayed: through the value format when there is one. An empty cell
   * gives "".
   */
  public String format( Translator translator ) {
    if ( value.isNull() ) {
      return "";
    }
    if ( format != null ) {
      return format.format( translator, value );
    }
    String s = value.stringValue();
    return s == null ? "" : s;
  }


  public void setProperty( String name, String propertyValue ) {
    properties.put( name, propertyValue );
  }


  public String getProperty( String name ) {
    return properties.get( name );
  }

}
