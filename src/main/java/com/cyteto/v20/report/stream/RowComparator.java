/*
 * Orders report rows by the configured sort columns, each ascending or descending, and falls back
 * to input order when all the sort values are equal.
 */
package com.cyteto.v20.report.stream;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.report.ReportCell;
import com.cyteto.v20.report.SortColumn;
import com.cyteto.v20.report.SortColumns;

import java.util.Comparator;

public class RowComparator implements Comparator<Row> {

	private SortColumns columns;
	private Translator translator;
	
	public RowComparator( SortColumns columns, Translator translator ) {
		this.columns = columns;
		this.translator = translator;
	}
	
	@Override
	public int compare(Row row1, Row row2) {

		for( SortColumn column : columns ) {
			
			int index = column.getColumnIndex();
			ReportCell cell1 = row1.get( index );
			ReportCell cell2 = row2.get( index );
			
			Value value1 = getValue( cell1 );
			Value value2 = getValue( cell2 );
				
			// A descending column negates the result; for example, a compare of -1 becomes 1.
			int compare = value1.compareTo( value2 );
			if( compare != 0 ) {
				return column.isAscending() ? compare : -compare;
			}
		}

		// if everything else is equal, use the original index (to stabilize the sort)
		return row1.getOriginalIndex() - row2.getOriginalIndex();
		
	}
	
	
	/**
	 * Uses the field at the cell's index in the cell's template. Without a template or a field,
	 * the raw value, which may be null, is compared unchanged.
	 */
	private Value getValue( ReportCell cell ) {
		Value value = cell.getValue();
		// unknown, document link and list values are compared by their localized text
		if( value==null || value.getType()==0
				|| value.getType()==8
				|| value.getType()==7 ) {
			if( cell.getTemplate() != null ) {
				DocumentField field = cell.getTemplate().getField( cell.getIndex() );
				if( field != null ) {
					value = new Value( field.formatAndLocalize( translator, value ) );
				}
			}
		}
		return value;
	}
	
}
