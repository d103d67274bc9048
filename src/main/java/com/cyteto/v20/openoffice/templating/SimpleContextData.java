package com.cyteto.v20.openoffice.templating;

import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Context data held in memory, in the order the values were set.
 */
public class SimpleContextData extends ContextData {

	private Map<String, Value> values = new LinkedHashMap<String, Value>();
	private Map<String, List<ContextData>> tables = new LinkedHashMap<String, List<ContextData>>();
	private Map<String, Set<String>> tableFields = new LinkedHashMap<String, Set<String>>();

	@Override
	public Set<String> getFieldNames() {
		return values.keySet();
	}

	@Override
	public Value getValue(String placeholder) {
		return values.get(placeholder);
	}

	public void setValue(String placeholder, Value value) {
		values.put(placeholder, value);
	}

	@Override
	public Set<String> getTableNames() {
		return tables.keySet();
	}

	@Override
	public List<ContextData> getTableRows(String tableName) {
		List<ContextData> rows = tables.get(tableName);
		return rows == null ? new ArrayList<ContextData>() : rows;
	}

	@Override
	public Collection<String> getTableFields(String tableName) {
		Set<String> fields = tableFields.get(tableName);
		return fields == null ? new LinkedHashSet<String>() : fields;
	}

	/**
	 * Sets the value of the placeholder in the first row of the table that has none for it yet; a
	 * new row is added when all rows have one.
	 */
	public void addTableValue(String tableName, String placeholder, Value value) {
		List<ContextData> rows = tables.get(tableName);
		if (rows == null) {
			rows = new ArrayList<ContextData>();
			tables.put(tableName, rows);
			tableFields.put(tableName, new LinkedHashSet<String>());
		}
		tableFields.get(tableName).add(placeholder);
		for (ContextData row : rows) {
			if (row.getValue(placeholder) == null) {
				((SimpleContextData) row).setValue(placeholder, value);
				return;
			}
		}
		SimpleContextData row = new SimpleContextData();
		row.setValue(placeholder, value);
		rows.add(row);
	}

}
