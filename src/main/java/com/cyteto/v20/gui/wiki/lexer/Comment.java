/*
 * Lexer element holding a comment line's text, including its leading '#', which both format and
 * toString return unchanged.
 */
package com.cyteto.v20.gui.wiki.lexer;

import com.cyteto.v20.gui.wiki.parser.Node;

public class Comment extends Node implements Element {

  public String text;

  public Comment( String text ) {
    this.text = text;
  }

  @Override
  public String format() {
    return text;
  }

  @Override
  public String toString() {
    return text;
  }

}
