package com.cyteto.v20.importing;

/**
 * Tags for log messages that are created during an import.
 */
public enum ImportMessageTag {

	/**
	 * Tags are stored by name(), so renaming a constant changes the tag that later queries look
	 * for.
	 */
	SET_VALUE,
	GET_VALUE,
	CREATE_DOCUMENT,
	UPDATE_DOCUMENT,
	NOT_UNIQUE,
	WAS_SAVED,
	WAS_NOT_SAVED,
	VALIDITY,
	NO_CHANGES
	
}
