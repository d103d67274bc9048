package com.cyteto.v20.gui.util;

import com.cyteto.v20.application.components.ServerComponent;

import java.awt.Color;

/**
 * Dark, saturated colours for texts that go well together. Each index gives its own colour; the
 * hues are spread by the golden angle, so neighbouring indexes differ clearly.
 */
public class NiceForegroundColors implements ServerComponent {

	private static final float GOLDEN_ANGLE = 0.381966f;

	/**
	 * The colour for the given index. Any int is allowed, e.g. a hash code.
	 */
	public Color get(int index) {
		float hue = (float) ((((long) index & 0xffffffffL) * GOLDEN_ANGLE) % 1.0);
		return Color.getHSBColor(hue, 0.85f, 0.55f);
	}
}
