package com.cyteto.v20.gui.wiki.lexer;

/**
 * One token of the first lexer pass: its type and the characters it was read from.
 */
public class Token {

  public Type type;

  public String text;

  public Token( Type type, String text ) {
    this.type = type;
    this.text = text;
  }

  @Override
  public String toString() {
    return type + ":" + text;
  }

}
