package com.cyteto.v20.gui;

import java.awt.Color;

/**
 * Colours shared by view layouts and charts.
 */
public interface Colors {

	/**
	 * Used for captions of mandatory or erroneous fields.
	 */
	Color darkRed = new Color(139, 0, 0);

}
