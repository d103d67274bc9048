package com.cyteto.v20.gui.view;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.browse.Browseable;

/**
 * Cell of a view that browses a tree of {@link Browseable} items, starting at its root.
 */
public class BrowseComponent
  extends AbstractViewComponent
{


  /**
   * @param root May be null, when the root is not known yet.
   */
  public BrowseComponent( String name, Geometry geometry, Browseable root ) {
    super( (byte) 9, name, geometry );
    this.root = root;
  }


  private Browseable root;


  public Browseable getRoot() {
    return root;
  }

}
