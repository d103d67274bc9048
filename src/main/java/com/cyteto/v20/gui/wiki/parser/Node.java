package com.cyteto.v20.gui.wiki.parser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One node of the wiki tree built by the Parser. Iterating a node walks its direct children in
 * the order they were added.
 */
public abstract class Node implements Iterable<Node> {

  public Node parent;

  public List<Node> children = new ArrayList<>();

  /**
   * Appends the child and makes this node its parent.
   */
  public void addChild( Node child ) {
    child.parent = this;
    children.add( child );
  }

  public Node getParent() {
    return parent;
  }

  @Override
  public Iterator<Node> iterator() {
    return children.iterator();
  }

  /**
   * Gives back the wiki markup this node was read from.
   */
  public abstract String format();

}
