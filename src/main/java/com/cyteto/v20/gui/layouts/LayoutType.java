package com.cyteto.v20.gui.layouts;

/**
 * How the fields of a form are arranged: in a grid of several columns, or one below the other.
 */
public enum LayoutType {

	MultiColumn,

	SingleColumn

}
