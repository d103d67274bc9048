package com.cyteto.v20.locale;

/**
 * A localizeable object that further texts can be put in front of or behind. The parts are kept
 * as they are and translated together when the chain is converted. Plain values are added
 * untranslated.
 */
public interface LocalizeableChain extends LocalizeableObject {

  LocalizeableChain append (Object text);


  /**
   * Appends text, preceded by separator unless the chain is still empty.
   */
  LocalizeableChain append (Object separator, Object text);


  LocalizeableChain prepend (Object text);


  /**
   * Prepends text, followed by separator unless the chain is still empty.
   */
  LocalizeableChain prepend (Object separator, Object text);

}
