package com.cyteto.v20.gui;

/**
 * Configuration of an extra button of a dialog or tracking view: caption, image, tooltip and the
 * action command that the button performs.
 */
public class ButtonConfig {

	private final String caption;

	private final String image;

	private final String tooltip;

	private final String action;

	public ButtonConfig(String caption, String image, String tooltip, String action) {
		this.caption = caption;
		this.image = image;
		this.tooltip = tooltip;
		this.action = action;
	}

	public String getCaption() {
		return caption;
	}

	public String getImage() {
		return image;
	}

	public String getTooltip() {
		return tooltip;
	}

	/**
	 * The action command, used as configured.
	 */
	public String getAction() {
		return action;
	}
}
