package com.cyteto.v20.gui.wiki.lexer;

import com.cyteto.v20.gui.wiki.parser.Node;

/**
 * Element for one newline token; it formats back to a single newline.
 */
public class NewLine extends Node implements Element {

  @Override
  public String format() {
    return "\n";
  }

  @Override
  public String toString() {
    return "\n";
  }
  
}
