/*
 * Header cell that records only which report column it heads; toString shows that index.
 */
package com.cyteto.v20.report.data.impl;

public class HeaderCell extends AbstractDataCell {
	
	private int columnIndex;
	
	
	public HeaderCell( int p_columnIndex ) {
		super( CELLTYPE_HEADER );
		
		columnIndex = p_columnIndex;
	}
	
	
	public int getColumnIndex() {
		return columnIndex;
	}
	

	@Override
	public String toString() {
		return "HEADER " + columnIndex;
	}

}
