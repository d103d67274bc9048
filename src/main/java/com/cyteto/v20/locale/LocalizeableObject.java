package com.cyteto.v20.locale;

import java.io.Serializable;

/**
 * A text that is translated only when it is shown: either through a translator (which knows the
 * language of a session) or for a language given by name.
 */
public interface LocalizeableObject extends Serializable {

  String toString (Translator translator);


  String toString (String language);

}
