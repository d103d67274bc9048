/*
 * Serializable, list-backed row: add appends cells in print order, and the other fields hold
 * optional row data set by the groups.
 */
package com.cyteto.v20.report.data.impl;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.report.data.DataCell;
import com.cyteto.v20.report.data.DataRow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StandardRow implements DataRow, Serializable {
	

	/**
	 * For serialization. 
	 */
	private static final long serialVersionUID = 1L;
	
	
	/**
	 * getCells returns this list as is, so changes made by callers show up in this row.
	 */
	private List<DataCell> cells = new ArrayList<>();
	private Value indexValue;
	/**
	 * Stays null until the first addDiscriminator, so getDisciminatorValues returns null for a row
	 * without discriminators.
	 */
	private List<Value> discriminatorValues;
	private DocumentLink link;
	private String clientId;
	
	
	
	public StandardRow() {
	}
	
	
	
	public void add( DataCell p_cell ) {
		cells.add( p_cell );
	}
	
	
	
	@Override
	public void setIndexValue( Value p_indexValue ) {
		indexValue = p_indexValue;
	}
	
	
	
	@Override
	public Value getIndexValue() {
		return indexValue;
	}



	@Override
	public DocumentLink getRowRef() {
		return link;
	}



	@Override
	public void setRowRef( DocumentLink link ) {
		this.link = link;
	}



	public String getClientId() {
		return clientId;
	}



	public void setClientId( String clientId ) {
		this.clientId = clientId;
	}



	@Override
	public List<DataCell> getCells() {
		return cells;
	}
	
	
	
	@Override
	public String toString() {
		// Shows the index value followed by the cell list; a row whose index value was never set
		// starts with null.
		return indexValue + ": " + cells.toString();
	}
	
	
	
	@Override
	public void addDiscriminator( Value p_value ) {
		if ( discriminatorValues == null ) {
			discriminatorValues = new ArrayList<>();
		}
		discriminatorValues.add( p_value );
	}
	
	
	
	@Override
	public List<Value> getDisciminatorValues() {
		return discriminatorValues;
	}
	
	
	
	/**
	 * Starts false and changes only through setPageBreak.
	 */
	private boolean pageBreak = false;
	
	
	@Override
	public boolean getPageBreak() {
		return pageBreak;
	}
	
	
	
	@Override
	public void setPageBreak( boolean p_newState ) {
		pageBreak = p_newState;
	}
	
	

}
