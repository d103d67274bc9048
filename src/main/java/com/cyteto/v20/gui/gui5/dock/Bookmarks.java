/*
 * Declares an empty public class with no fields or methods.
 */
package com.cyteto.v20.gui.gui5.dock;

public class Bookmarks {

}
