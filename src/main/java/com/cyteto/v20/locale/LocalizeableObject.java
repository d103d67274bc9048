package com.cyteto.v20.locale;

import java.io.Serializable;

/**
 * A text that is translated only when it is shown: either through a translator (which knows the
 * language of a session) or for a language given by name.
 */
public interface LocalizeableObject extends Serializable {

  String toString (Translator translator);


  String toString (String language);


  /**
   * This text with its first letter in upper case.
   */
  default LocalizeableObject capital () {
    return Loc.capital (this);
  }


  /**
   * This text with its first letter in lower case.
   */
  default LocalizeableObject uncapital () {
    return Loc.uncapital (this);
  }

}
