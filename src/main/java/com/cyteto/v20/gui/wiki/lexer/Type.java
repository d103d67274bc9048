/*
 * Token kinds from the lexer's tokenizers; only createTokensOld uses Slash, as a pending '/'.
 */
package com.cyteto.v20.gui.wiki.lexer;

public enum Type {
  
  Text,
  
  Open,
  
  Close,
  
  Slash,
  
  Return
  
}
