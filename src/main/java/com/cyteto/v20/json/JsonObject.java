package com.cyteto.v20.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object whose members keep the order in which their keys were first put. Its text form
 * (toString) is the JSON text of the object.
 */
public class JsonObject implements JsonValue {

   /**
    * A member: key and value. A null value stands for JSON null.
    */
   public static final class Entry {

      CharSequence key;

      JsonValue value;

   }

   private final Map<String, JsonValue> members = new LinkedHashMap<>();

   public JsonObject() {}

   public JsonObject( Entry... entries ) {
      put( entries );
   }

   /**
    * Sets the members; a key that is already present keeps its position and gets the new value.
    */
   public void put( Entry... entries ) {
      for ( Entry entry : entries ) {
         put( entry.key, entry.value );
      }
   }

   public void put( CharSequence key, JsonValue value ) {
      members.put( key.toString(), value );
   }

   public boolean containsKey( String key ) {
      return members.containsKey( key );
   }

   /**
    * The value of the key, or null if there is none (or it is JSON null).
    */
   public JsonValue get( String key ) {
      return members.get( key );
   }

   /**
    * The value of the key as the given type.
    *
    * @throws ClassCastException if the value is of another type
    */
   public <T extends JsonValue> T get( Class<T> type, String key ) {
      return type.cast( members.get( key ) );
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append( '{' );
      boolean first = true;
      for ( Map.Entry<String, JsonValue> member : members.entrySet() ) {
         if ( !first ) {
            builder.append( ',' );
         }
         first = false;
         builder.append( JsonPrimitive.of( member.getKey() ) );
         builder.append( ':' );
         JsonArray.append( builder, member.getValue() );
      }
      builder.append( '}' );
      return builder.toString();
   }
}
