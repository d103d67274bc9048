package com.cyteto.v20.gui.cgi.list;

/**
 * What a list column shows: a field value, or one of the pseudo columns for the type, the state,
 * the description or the localized value of the entry.
 */
public enum ColumnType {

	VALUE,
	TYPE,
	STATE,
	DESCRIPTION,
	LOCALVALUE

}
