/*
 * Creates local texts of type PHRASE, such as a prompt asking the user to enter something.
 */
package com.cyteto.bsmapi.local;

import com.cyteto.bsmapi.BsmLocalText;

public class LocalPhrase extends SimpleLocalText {


  public LocalPhrase( String internalText, Object... replacements ) {
    super( Type.PHRASE, internalText, replacements );
  }



  /**
   * The given text is passed as the only replacement.
   */
  public static BsmLocalText pleaseEnter( BsmLocalText what ) {
    return new LocalPhrase( "Please enter $0", what );
  }

}
