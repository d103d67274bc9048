package com.cyteto.v20.infomarket;

/**
 * The orders of the top lists of key words.
 */
public enum TopListMode {
	LAST_MODIFIED, MOST_VISITED, LAST_CREATED, MOST_STARS
}
