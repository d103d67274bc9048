/*
 * Adapts one XlsRow to RowData by turning its cells into Value objects. A numeric cell is read as
 * a date or as a number, as the caller asks, and any other cell returns its stored value. The two
 * emptiness checks cover either the whole row or only the identifying-key columns.
 */
package com.cyteto.v20.importing.xls;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.importing.ColumnConfig;
import com.cyteto.v20.importing.ImportConfig;
import com.cyteto.v20.importing.RowData;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.XlsCell;
import com.cyteto.v20.util.XlsRow;

import java.util.List;

public class XlsRowData implements RowData {
	
	private XlsRow row;

	public XlsRowData(XlsRow row) {
		this.row = row;
	}
	
	@Override
	public int size() {
		return row.size();
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public Value get(int index, byte preferredType) {
		XlsCell cell = row.get(index);
		// A numeric cell can be read as a date and as a number, and preferredType alone picks
		// which one is returned.
		if (cell.isNumeric()) {
			// types 4, 5 and 6 are the date/time types
			if (preferredType == 4 || preferredType == 5 || preferredType == 6) {
				return new Value(new DateTime(cell.getDate()));
			} else {
				return new Value(cell.getNumber());
			}
		} else {
			return cell.getValue();
		}
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public String getPreview(int index) {
		XlsCell cell = row.get(index);
		if (cell.isNumeric()) {
			// The wanted type is not known here, so a numeric cell shows both readings: the date,
			// then the raw number in parentheses.
			return new DateTime(cell.getDate()) + " (" + cell.getNumber() + ")";
		} else {
			if (cell.getValue() != null && !cell.getValue().isNull()) {
				return "" + cell.getValue();
			} else {
				return "";
			}
		}
	}

	@Override
	public boolean isEmpty() {
		for (int i = 0; i < row.size(); i++) {
			if (!row.get(i).getValue().isNull()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isKeyEmpty(ImportConfig config) {
		for (ColumnConfig columnConfig : config.getColumnConfigs()) {
			if (columnConfig.isIdentifyingKey()) {
				// If a key column has linked columns, only those are checked, not the key column's
				// own index, and one null among them makes the key empty. A config with no
				// identifying key returns false.
				List<ColumnConfig> linkedConfigs = columnConfig.getLinkedColumnConfigs();
				if (linkedConfigs == null) {
					if(row.get(columnConfig.getDataIndex()).getValue().isNull()) {
						return true;
					}
				} else {
					for (ColumnConfig linkedConfig : linkedConfigs) {
						if (row.get(linkedConfig.getDataIndex()).getValue().isNull()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

}
