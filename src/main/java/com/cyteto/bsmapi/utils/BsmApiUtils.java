/*
 * Compares two objects via equals while tolerating null on either side.
 */
package com.cyteto.bsmapi.utils;

public class BsmApiUtils {


  public static boolean equal( Object o1, Object o2 ) {
    return equal( o1, o2, true );
  }



  public static boolean equal( Object o1, Object o2, boolean nullsAreEqual ) {
    // Two nulls yield nullsAreEqual; exactly one null gives false.
    if ( o1 == null && o2 == null ) {
      return nullsAreEqual;
    } else if ( o1 != null && o2 != null ) {
      return o1.equals( o2 );
    } else {
      return false;
    }
  }
}
