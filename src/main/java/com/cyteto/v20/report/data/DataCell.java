/*
 * Report data cell tagged with one of the type constants below, which getType returns.
 */
package com.cyteto.v20.report.data;

public interface DataCell {
	
	public byte CELLTYPE_INDEX = 1;
	public byte CELLTYPE_HEADER = 2;
	public byte CELLTYPE_VALUE = 3;
	public byte CELLTYPE_EXTRA_HEADER = 6;
	
	public byte getType();

}
