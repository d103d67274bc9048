package com.cyteto.v20.gui.wiki.lexer;

import com.cyteto.v20.gui.wiki.parser.Node;

/**
 * Element for a run of plain text; it formats back unchanged.
 */
public class Text extends Node implements Element {

  public String text;

  public Text( String text ) {
    this.text = text;
  }

  public String getText() {
    return text;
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
