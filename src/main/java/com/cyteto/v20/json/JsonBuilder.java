/*
 * Provides a single shared builder that turns strings, numbers, booleans, document Values and
 * colors into JsonPrimitive values, wraps them in JsonArray instances or in key/value entries, and
 * gathers entries into JsonObject instances. Every scalar goes through the JsonPrimitive
 * factories, so quoting and escaping happen in one place.
 */
package com.cyteto.v20.json;

import com.cyteto.v20.document.Value;

import java.awt.Color;

/**
 * Builds JSON objects, arrays and values without checked exceptions.
 *
 *   Example:
 *
 *     JsonObject o = new JsonObject(
 *       entry( "a", "b" ),
 *       entry( "c", "d" )
 *     )
 */
public final class JsonBuilder {

   private JsonBuilder() {}

   /**
    * The JVM initializes Holder on the first getInstance call, which creates the instance lazily
    * and once, with class initialization making it thread-safe.
    */
   private static final class Holder {

      private static final JsonBuilder INSTANCE = new JsonBuilder();

   }

   public static JsonBuilder getInstance() {
      return Holder.INSTANCE;
   }

   public JsonObject object( JsonObject.Entry... entries ) {
      return new JsonObject( entries );
   }

   public JsonObject object( CharSequence key, JsonValue value ) {
      return new JsonObject( entry( key, value ) );
   }

   public JsonObject.Entry entry( CharSequence key, JsonValue value ) {
      JsonObject.Entry entry = new JsonObject.Entry();
      entry.key = key;
      entry.value = value;
      return entry;
   }

   /**
    * The Value is converted according to its type code by JsonPrimitive.of(Value).
    */
   public JsonObject.Entry entry( CharSequence key, Value value ) {
      JsonObject.Entry entry = new JsonObject.Entry();
      entry.key = key;
      entry.value = value( value );
      return entry;
   }

   public JsonObject.Entry entry( CharSequence key, CharSequence value ) {
      JsonObject.Entry entry = new JsonObject.Entry();
      entry.key = key;
      entry.value = value( value );
      return entry;
   }

   public JsonObject.Entry entry( CharSequence key, Number value ) {
      JsonObject.Entry entry = new JsonObject.Entry();
      entry.key = key;
      entry.value = value( value );
      return entry;
   }

   /**
    * The Boolean is unboxed for value(boolean), so it must not be null.
    */
   public JsonObject.Entry entry( CharSequence key, Boolean value ) {
      JsonObject.Entry entry = new JsonObject.Entry();
      entry.key = key;
      entry.value = value( value );
      return entry;
   }

   public JsonObject.Entry entry( CharSequence key ) {
      JsonObject.Entry entry = new JsonObject.Entry();
      entry.key = key;
      // The entry keeps a null value, unlike value(), which returns the shared JSON null
      // primitive.
      entry.value = null;
      return entry;
   }

   public JsonArray array() {
      return new JsonArray();
   }

   public JsonArray array( JsonValue... values ) {
      return new JsonArray( values );
   }

   /**
    * Each element is converted separately in the same way as value(Value), keeping the order of
    * the arguments.
    */
   public JsonArray array( Value... values ) {
      JsonArray array = new JsonArray();
      for ( Value value : values ) {
         array.add( value( value ) );
      }
      return array;
   }

   public JsonArray array( CharSequence... values ) {
      JsonArray array = new JsonArray();
      for ( CharSequence value : values ) {
         array.add( value( value ) );
      }
      return array;
   }

   public JsonArray array( Number... values ) {
      JsonArray array = new JsonArray();
      for ( Number value : values ) {
         array.add( value( value ) );
      }
      return array;
   }

   public JsonArray array( Boolean... values ) {
      JsonArray array = new JsonArray();
      for ( Boolean value : values ) {
         array.add( value( value ) );
      }
      return array;
   }

   public JsonPrimitive value( Value value ) {
      return JsonPrimitive.of( value );
   }

   public JsonPrimitive value( CharSequence value ) {
      return JsonPrimitive.of( value );
   }

   /**
    * The number must not be null, because JsonPrimitive.of(Number) calls toString on it.
    */
   public JsonPrimitive value( Number value ) {
      return JsonPrimitive.of( value );
   }

   public JsonPrimitive value( boolean value ) {
      return JsonPrimitive.of( value );
   }

   public JsonPrimitive value() {
      return JsonPrimitive.of();
   }

   /**
    * Each channel becomes two lowercase hex digits, and alpha is appended only when the color is
    * not fully opaque. For example, Color(255, 8, 0) gives "#ff0800", and with alpha 128 it gives
    * "#ff080080". The text is then quoted as a JSON string.
    */
   public JsonPrimitive value( Color color ) {
      String result = "#";
      result += ( color.getRed() < 16 ? "0" : "" ) + Integer.toHexString( color.getRed() );
      result += ( color.getGreen() < 16 ? "0" : "" ) + Integer.toHexString( color.getGreen() );
      result += ( color.getBlue() < 16 ? "0" : "" ) + Integer.toHexString( color.getBlue() );
      if ( color.getAlpha() < 255 ) {
         result += ( color.getAlpha() < 16 ? "0" : "" ) + Integer.toHexString( color.getAlpha() );
      }
      return JsonPrimitive.of( result );
   }
}
