package com.cyteto.v20.gui;

/**
 * Horizontal alignment of list columns.
 */
public enum Align {

	Left,

	Center,

	Right;

	/**
	 * The alignment as the client scripts expect it: "left", "center" or "right".
	 */
	public String forJavascript() {
		return name().toLowerCase();
	}
}
