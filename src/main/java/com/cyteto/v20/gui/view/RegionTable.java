package com.cyteto.v20.gui.view;

/**
 * Table of a region of a {@link BorderView}. Region tables are shown on all tabs of the view.
 */
public interface RegionTable {


  /**
   * Name of the region, e.g. "north".
   */
  String getRegion();

}
