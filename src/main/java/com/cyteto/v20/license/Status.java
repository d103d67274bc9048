/*
 * License check outcomes, each with an English caption.
 */
package com.cyteto.v20.license;

import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;

public enum Status {


	INVALID_HASH( "Invalid hash" ),
	INVALID_TIMESPAN( "Invalid timepan" ),
	INVALID_NAME( "Invalid name" ),
	INVALID_RELEASE( "Invalid release" ),
	NO_LICENSE_AVAILABLE( "No license available" ),
	VALID( "Valid" );


	private final String caption;


	Status( String caption ) {
		this.caption = caption;
	}


	/**
	 * Looks the caption up through Loc in the System group.
	 */
	public LocalizedString getCaption() {
		return Loc.local( "System", caption );
	}
}
