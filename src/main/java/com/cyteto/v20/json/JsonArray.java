package com.cyteto.v20.json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A JSON array. Its text form (toString) is the JSON text of the array; a null element stands
 * for JSON null.
 */
public class JsonArray implements JsonValue, Iterable<JsonValue> {

   private final List<JsonValue> elements = new ArrayList<>();

   public JsonArray() {}

   public JsonArray( JsonValue... values ) {
      for ( JsonValue value : values ) {
         add( value );
      }
   }

   public void add( JsonValue value ) {
      elements.add( value );
   }

   /**
    * Appends all elements of the other array, in their order.
    */
   public void addAll( JsonArray values ) {
      elements.addAll( values.elements );
   }

   public int size() {
      return elements.size();
   }

   public JsonValue get( int index ) {
      return elements.get( index );
   }

   /**
    * The element at the index as the given type.
    *
    * @throws ClassCastException if the element is of another type
    */
   public <T extends JsonValue> T get( Class<T> type, int index ) {
      return type.cast( elements.get( index ) );
   }

   @Override
   public Iterator<JsonValue> iterator() {
      return elements.iterator();
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append( '[' );
      for ( int i = 0; i < elements.size(); i++ ) {
         if ( i > 0 ) {
            builder.append( ',' );
         }
         append( builder, elements.get( i ) );
      }
      builder.append( ']' );
      return builder.toString();
   }

   /**
    * Appends the JSON text of the value; null and a value without text give "null".
    */
   static void append( StringBuilder builder, JsonValue value ) {
      String text = value == null ? null : value.toString();
      builder.append( text == null ? "null" : text );
   }
}
