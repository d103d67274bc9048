/*
 * Extra header cell that holds a text and a column span.
 */
package com.cyteto.v20.report.data.impl;

public class ExtraRowCell extends AbstractDataCell {
	
	private String text;
	private int colSpan;
	
	
	public ExtraRowCell( int p_columnIndex, String p_text, int p_colSpan ) {
		super( CELLTYPE_EXTRA_HEADER );
		
		text = p_text;
		colSpan = p_colSpan;
	}
	
	
	public String getText() {
		return text;
	}
	
	
	
	/**
	 * Spans below one are reported as one, so 0 or -2 both give 1.
	 */
	public int getColSpan() {
		return colSpan < 1 ? 1 : colSpan;
	}
	

}
