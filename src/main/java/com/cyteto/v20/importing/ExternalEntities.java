package com.cyteto.v20.importing;

/**
 * List of supported external entities.
 */
public enum ExternalEntities {
	/**
	 * Matched by name() against the stored ExternalEntity value, so renaming changes what matches.
	 */
	ExchangeMail
}
