package com.cyteto.v20.application;

/**
 * The generation of the web GUI a session runs with. The system level comes from the gui4 and gui5
 * system properties (see BsmVersion.getSystemGuiLevel); a user's "GUI" property names one of the
 * constants.
 */
public enum GuiLevel {

	THREE,
	FOUR,
	FIVE;


	/**
	 * True from level FOUR on, FIVE included: such a GUI can use what the 4.x GUI offers, like
	 * Application.gui4().
	 */
	public boolean isFour() {
		return this != THREE;
	}


	public boolean isFive() {
		return this == FIVE;
	}

}
