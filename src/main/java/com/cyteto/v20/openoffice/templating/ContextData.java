package com.cyteto.v20.openoffice.templating;

import com.cyteto.v20.document.Value;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The values a template is filled with: single placeholder values by name, and tables whose rows
 * are again context data.
 */
public abstract class ContextData {

	/**
	 * Names of the single placeholders that have a value.
	 */
	public abstract Set<String> getFieldNames();

	/**
	 * The value of a placeholder, or null when it has none.
	 */
	public abstract Value getValue(String placeholder);

	public abstract Set<String> getTableNames();

	/**
	 * The rows of a table; empty for an unknown table.
	 */
	public abstract List<ContextData> getTableRows(String tableName);

	/**
	 * The names of the placeholders used in the rows of a table.
	 */
	public abstract Collection<String> getTableFields(String tableName);

}
