package com.cyteto.v20.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a worksheet together with the names of its columns.
 */
public class RowList extends ArrayList<XlsRow> {

	private static final long serialVersionUID = 1L;

	private List<String> columnNames = new ArrayList<String>();


	public List<String> getColumnNames() {
		return columnNames;
	}


	public void setColumnNames( List<String> columnNames ) {
		this.columnNames = columnNames;
	}

}
