package com.cyteto.v20.gui;

/**
 * Horizontal alignment of the content of a cell or label.
 */
public enum HAlign {

	LEFT("left"),

	CENTER("center"),

	RIGHT("right");

	private final String name;

	private HAlign(String name) {
		this.name = name;
	}

	/**
	 * The alignment as a style value: "left", "center" or "right".
	 */
	public String getName() {
		return name;
	}
}
