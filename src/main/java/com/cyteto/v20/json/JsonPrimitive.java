/*
 * Holds one JSON scalar as ready-to-emit text: a quoted and escaped string, a number literal, true
 * or false, or null text for JSON null. The factories choose the representation, toString returns
 * the text unchanged, and equality and hash code compare only that text.
 */
package com.cyteto.v20.json;

import com.cyteto.v20.document.Value;

import java.util.Objects;

public final class JsonPrimitive implements JsonValue {

   /**
    * NULL keeps a null text, so its toString returns null. Because equality compares text, the
    * fresh instances that of(Value) and of(CharSequence) return for null input are equal to it.
    */
   private static final JsonPrimitive NULL = new JsonPrimitive();
   private static final JsonPrimitive TRUE = new JsonPrimitive();
   private static final JsonPrimitive FALSE = new JsonPrimitive();

   static {
      TRUE.value = "true";
      FALSE.value = "false";
   }

   private String value;

   private JsonPrimitive() {}

   public static JsonPrimitive of( Value value ) {
      if ( value == null ) return new JsonPrimitive();
      // Type codes 1 and 2 are written through doubleValue, so an integral value such as 3 becomes
      // "3.0". Code 3 goes through booleanValue, and any other code becomes a quoted string.
      switch ( value.getType() ) {
         case 1:
         case 2:
            return of( value.doubleValue() );
         case 3:
            return of( value.booleanValue() );
         default:
            return of( value.stringValue() );
      }
   }

   public static JsonPrimitive of( CharSequence value ) {
      JsonPrimitive result = new JsonPrimitive();
      if ( value != null  ) {
         final StringBuilder builder = new StringBuilder();
         builder.append( '"' );
         for (int i=0; i < value.length(); i++) {
            char c = value.charAt( i );
            switch( c ) {
               case '"':
               case '\\':
                  // Execution falls through to the default branch, so a quote or backslash is
                  // emitted with a leading backslash. For example, a"b becomes "a\"b".
                  builder.append( '\\' ); // no break
               default:
                  builder.append( c );
                  break;
               case '\b':
                  builder.append( '\\' );
                  builder.append( 'b' );
                  break;
               case '\t':
                  builder.append( '\\' );
                  builder.append( 't' );
                  break;
               case '\n':
                  builder.append( '\\' );
                  builder.append( 'n' );
                  break;
               case '\f':
                  builder.append( '\\' );
                  builder.append( 'f' );
                  break;
               case '\r':
                  builder.append( '\\' );
                  builder.append( 'r' );
                  break;
            }
         }
         builder.append( '"' );
         result.value = builder.toString();
      }
      return result;
   }

   public static JsonPrimitive of( Number value ) {
      JsonPrimitive result = new JsonPrimitive();
      result.value = value.toString();
      return result;
   }

   public static JsonPrimitive of( Boolean value ) {
      // TRUE and FALSE are shared instances, and a null Boolean fails on unboxing.
      return value ? TRUE : FALSE;
   }

   public static JsonPrimitive of( ) {
      return NULL;
   }

   public String get() {
      return value;
   }

   @Override
   public boolean equals( Object other ) {
      if ( this == other ) return true;
      if ( other == null || getClass() != other.getClass() ) return false;
      JsonPrimitive that = (JsonPrimitive) other;
      // Equality compares text, so of(1) ("1") and of(1.0) ("1.0") are not equal.
      return Objects.equals( value, that.value );
   }

   @Override
   public int hashCode() {
      return Objects.hashCode( value );
   }

   @Override
   public String toString() {
      return value;
   }
}
