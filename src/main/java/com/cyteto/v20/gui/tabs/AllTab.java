package com.cyteto.v20.gui.tabs;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;

/**
 * Where the "All" tab, which shows every field, is placed among the tabs of a form: first, last
 * or not at all.
 */
public enum AllTab {

	LEFT,

	RIGHT,

	NONE;

	/**
	 * Reads the "AllTab" property. Without it the All tab comes last; an unknown name is logged
	 * and treated the same.
	 */
	public static AllTab parse( Value property ) {
		if ( J.isNull( property ) ) {
			return RIGHT;
		}
		try {
			return valueOf( property.stringValue().trim().toUpperCase() );
		}
		catch ( Exception ex ) {
			BSM.fatal( ex, "Illegal AllTab \"" + property + "\"" ); // Will not stop.
			return RIGHT;
		}
	}

}
