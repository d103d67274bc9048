package com.cyteto.v20.gui.selectfield;

/**
 * A filter a select field offers above its options: a caption and the condition that restricts
 * the options.
 */
public class SelectFilter {

	private final String caption;

	private final String condition;

	public SelectFilter(String caption, String condition) {
		this.caption = caption;
		this.condition = condition;
	}

	public String getCaption() {
		return caption;
	}

	public String getCondition() {
		return condition;
	}
}
