/*
 * Value cell that keeps its own copy of the report cell, together with flags for sum formatting,
 * subtotal and total.
 */
package com.cyteto.v20.report.data.impl;

import com.cyteto.v20.report.ReportCell;

public class ValueCell extends AbstractDataCell {
	
	private ReportCell originalCell;
	private boolean formatAsSum;
	private boolean isSubTotal;
	private boolean isTotal;


	
	public ValueCell( ReportCell p_originalCell, boolean p_formatAsSum, boolean p_isSubTotal, boolean p_isTotal ) {
		super( CELLTYPE_VALUE );
		
		originalCell = new ReportCell( p_originalCell );		// not the instance; might change further use
		formatAsSum = p_formatAsSum;
		isSubTotal = p_isSubTotal;
		isTotal = p_isTotal;
	}
	
	
	
	public ReportCell getOriginalCell() {
		return originalCell;
	}
	
	
	
	public boolean getFormatAsSum() {
		return formatAsSum;
	}
	

	@Override
	public String toString() {
		// Shows only the copied cell's value; the flags are left out.
		return "VALUE " + originalCell.getValue();
	}



	/**
	 * True for grand total cells: the groups pass the inverse of the subtotal flag when printing
	 * totals, and false for plain columns.
	 */
	public boolean isTotal() {
		return isTotal;
	}
	
	
	
	public boolean isSubTotal() {
		return isSubTotal;
	}

}
