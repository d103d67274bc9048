/*
 * Maps each value kind to a byte code and a Java class. forLegacy scans values() in order for the
 * matching code, and toLegacy gives the code back. isAssignableFrom accepts identical kinds and
 * also lets FLOAT accept INTEGER. getDefaultType reports String for DOCUMENT_LINK instead of
 * DocumentLink.
 */
package com.cyteto.bsm.api.document;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import java.util.Date;
import java.util.List;

@SuppressWarnings( { "Deprecation", "unchecked" } )
public enum ValueType {
  STRING( (byte) 0, String.class ),
  INTEGER( (byte) 1, Long.class ),
  FLOAT( (byte) 2, Double.class ),
  BOOLEAN( (byte) 3, Boolean.class ),
  DATE( (byte) 4, PureDate.class ),
  DATETIME( (byte) 5, Date.class ),
  TIME( (byte) 6, Time.class ),
  COLLECTION( (byte) 7, List.class ),
  DOCUMENT_LINK( (byte) 8, DocumentLink.class )
  ;

  private byte legacy;

  private Class<?> javaType;

  private ValueType(byte legacy, Class<?> javaType) {
    this.legacy = legacy;
    this.javaType = javaType;
  }

  public byte toLegacy() {
    return legacy;
  }

  public static ValueType forLegacy(byte legacy) {
    for( ValueType fieldType: ValueType.values() ) {
      if( fieldType.legacy == legacy ) {
        return fieldType;
      }
    }
    // An unknown code, for example 9, matches no constant and yields null.
    return null;
  }

  public boolean isAssignableFrom(ValueType foundType) {
  if( this == foundType ) {
      return true;
    }
    // Widening only: FLOAT.isAssignableFrom(INTEGER) is true, while
    // INTEGER.isAssignableFrom(FLOAT) falls through to false.
    if( this == FLOAT && foundType.isANumber() ) {
      return true;
    }
    return false;
  }

  public boolean isANumber() {
    return this == INTEGER || this == FLOAT;
  }

  /**
   * Returns the Java type of this ValueType.
   * @see #getDefaultType() 
   * @return type
   */
  @Deprecated
  public Class<?> getJavaType() {
    return javaType;
  }

  /**
   * Returns the default type for the enumerator which may be other than the Java type.
   * @return type
   */
  public Class<?> getDefaultType() {
    return javaType == DocumentLink.class ? String.class : javaType;
  }


}
