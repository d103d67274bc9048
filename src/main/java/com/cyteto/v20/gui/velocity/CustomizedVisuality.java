/*
 * Turns the colors of a VisualConfig into strings that templates can use as color values. Each
 * getter reads one Color from the wrapped config and passes it through color(), which puts "#" in
 * front of the hex text from Value.toHex. The config is kept by reference and read again on every
 * call, so a change to it shows up in the next getter result.
 */
package com.cyteto.v20.gui.velocity;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.VisualConfig;

import java.awt.Color;

public class CustomizedVisuality {

	VisualConfig visualConfig;

	public CustomizedVisuality(VisualConfig visualConfig) {

		this.visualConfig = visualConfig;
	}

	/**
	 * Shared formatter for all getters; the output is the hex text from Value.toHex with a leading
	 * "#", the form HTML and CSS color attributes take.
	 */
	private String color(Color c) {

		return "#" + Value.toHex(c);
	}

	public String getBackgroundColor() {

		return color(visualConfig.getBackgroundColor());
	}

	public String getListHeaderColor() {

		return color(visualConfig.getListHeaderColor());
	}

	public String getLinksColor() {

		return color(visualConfig.getLinksColor());
	}

	public String getShaded1Color() {

		return color(visualConfig.getShaded1Color());
	}

	public String getShaded2Color() {

		return color(visualConfig.getShaded2Color());
	}

	public String getShaded3Color() {

		return color(visualConfig.getShaded3Color());
	}

	public String getSeparatorLinesColor() {

		return color(visualConfig.getSeparatorLinesColor());
	}

	public String getControlBorderColor() {

		return color(visualConfig.getControlBorderColor());
	}

	public String getSelectedColor() {

		return color(visualConfig.getSelectedColor());
	}

	public String getErrorColor() {

		return color(visualConfig.getErrorColor());
	}

	public String getPageBackgroundColor() {

		return color(visualConfig.getPageBackgroundColor());
	}

	public String getWindowsColor() {

		return color(visualConfig.getWindowsColor());
	}

	public String getInactiveWindowsColor() {

		return color(visualConfig.getInactiveWindowsColor());
	}

	public String getTabsBackgroundColor() {

		return color(visualConfig.getTabsBackgroundColor());
	}

}
