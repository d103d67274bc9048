package com.cyteto.v20.openoffice.templating;

/**
 * Border markers in the cells of a template table, e.g. "_BORDER_TOP_". A cell containing a
 * marker gets a line on that side, set through the named cell property; the marker itself is
 * removed from the document.
 */
public enum CellBorder {
	TOP("_BORDER_TOP_", "TopBorder"),
	BOTTOM("_BORDER_BOTTOM_", "BottomBorder"),
	LEFT("_BORDER_LEFT_", "LeftBorder"),
	RIGHT("_BORDER_RIGHT_", "RightBorder");

	private String syntax;
	private String propertieName;

	private CellBorder(String syntax, String propertieName) {
		this.syntax = syntax;
		this.propertieName = propertieName;
	}

	/**
	 * @return the marker text
	 */
	public String getSyntax() {
		return syntax;
	}

	/**
	 * @return the name of the cell property holding this border line
	 */
	public String getPropertieName() {
		return propertieName;
	}
}
