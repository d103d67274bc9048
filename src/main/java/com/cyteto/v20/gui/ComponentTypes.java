/*
 * Byte codes that identify kinds of GUI component, declared as interface constants.
 */
package com.cyteto.v20.gui;

/**
 * Gui component type codes.
 */
public interface ComponentTypes {
  
  /**
   * The codes run from 0 to 22 and skip 15. Each code fits in a signed byte, and interface fields
   * are implicitly public, static and final.
   */
  byte
    EMPTY         = 0,
    LABEL         = 1,
    BUTTON        = 2,
    FIELD         = 3,
    SUB_VIEW      = 4,
    TOOLBAR       = 5,
    TABS          = 6,
    TABLE         = 7,
    HYPERGRID     = 8,
    BROWSE        = 9,
    ACTIONMENU    = 10,
    CONTAINER     = 11,
    WEB_PAGE      = 12,
    VELOCITY      = 13,
    HTML          = 14,
    TREE          = 16,
    LIST          = 17,
    PORTAL        = 18,
    WATCH         = 19,
    JSON          = 20,
    TILES         = 21,
    SEARCH_AND_CREATE_DOCUMENTS
                  = 22;

}
