/*
 * Left-pads a number's decimal text with zeros, e.g. digits(3, 7) gives "007"; text already long
 * enough is returned unchanged.
 */
package com.cyteto.v20.commons;

public class NUMBER {


  public static String digits( int digits, int number ) {

    String result = "" + number;
    while( result.length() < digits ) {
      result = "0" + result;
    }
    return result;

  }


}
