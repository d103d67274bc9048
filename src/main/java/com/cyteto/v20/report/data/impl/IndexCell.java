/*
 * Index cell built either from an index type code or from a text; the other field keeps its
 * default. toString shows the text when it is set, and the type code otherwise.
 */
package com.cyteto.v20.report.data.impl;

public class IndexCell extends AbstractDataCell {
	
	private byte indexType;
	private String text;


	
	public IndexCell( byte p_indexType ) {
		super( CELLTYPE_INDEX );
		
		indexType = p_indexType;
	}
	
	
	

	public IndexCell ( String p_string ) {
		super( CELLTYPE_INDEX );
		
		text = p_string;
	}




	public byte getIndexType() {
		return indexType;
	}




	public String getText() {
		return text;
	}
	
	
	
	@Override
	public String toString() {
		return "INDEX " + ( text != null ? text : "" + indexType );
	}

}
