/*
 * Front end that report printing calls to fill a grouped data tree. Header cells go to a separate
 * header row, detail cells and subtotals go to the root group's current group, and grand totals go
 * to the root itself. size and getRows read only the tree, so the header row has to be fetched
 * separately through getHeaderRow.
 */
package com.cyteto.v20.report.data.impl;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.report.ReportCell;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.data.DataGroup;
import com.cyteto.v20.report.data.DataRow;

import java.util.List;

public class StandardReportData {
	
	private DataRow headerRow = new StandardRow();
	/**
	 * Root of the group tree, supplied by the caller; every detail call asks it for its current
	 * group.
	 */
	private DataGroup totalGroup;
	
	
	
	public StandardReportData( DataGroup p_totalGroup ) {
		totalGroup = p_totalGroup;
	}
	
	
	
	public void printIndex( byte p_indexType ) {
		getCurrentGroup().printIndex( p_indexType );
	}
	
	
	
	public void printSubTotalIndex( byte p_indexType ) {
		getCurrentGroup().printTotalIndex( p_indexType );
	}
	
	
	
	public void printTotalIndex( byte p_indexType ) {
		totalGroup.printTotalIndex( p_indexType );
	}
	
	
	
	public void printHeaderIndex( byte p_indexType ) {
		headerRow.add( new IndexCell( p_indexType ) );
	}



	public void printIndex( String p_string ) {
		getCurrentGroup().printIndex( p_string );
	}



	public void printColumnHeader( int p_columnIndex ) {
		headerRow.add( new HeaderCell( p_columnIndex ) );
	}



	public void printColumn( ReportCell reportCell, boolean formatAsSum ) {
		getCurrentGroup().printColumn( reportCell, formatAsSum );
	}



	public void printSubTotal( ReportCell cell, boolean formatAsSum ) {
		// Subtotals go into the current group with the subtotal flag set, so their cells are
		// marked as subtotal rather than total cells.
		getCurrentGroup().printTotal( cell, formatAsSum, true );
	}



	public void printTotal( ReportCell cell, boolean formatAsSum ) {
		// Grand totals skip the current group and go straight to the root, marked as totals.
		totalGroup.printTotal( cell, formatAsSum, false );
	}



	public int size( ShowSums p_includeSums, ShowSums p_includeSubSums ) {
		return totalGroup.size( p_includeSums, p_includeSubSums );
	}



	public DataRow getHeaderRow() {
		return headerRow;
	}



	public List<DataRow> getRows( ShowSums p_includeSums, ShowSums p_includeSubSums ) {
		return totalGroup.getRows( p_includeSums, p_includeSubSums );
	}



	public void finishRow() {
		getCurrentGroup().finishRow();
	}



	public void setIndexValue( Value p_value ) {
		getCurrentGroup().setChartIndexValue( p_value );
	}



	public void setRowRef( DocumentLink p_link ) {
		getCurrentGroup().setRowRef( p_link );
	}



	public void setClientId( String p_clientId ) {
		getCurrentGroup().setClientId( p_clientId );
	}



	public DataGroup getCurrentGroup() {
		// Returns only the root's direct current group; when the root is a CompoundDataGroup, this
		// may create a new child group.
		return totalGroup.getCurrentGroup();
	}



	public void finishGroup( int p_level ) {
		totalGroup.finishGroup( p_level );
	}



	public void addDiscriminator( Value p_value ) {
		getCurrentGroup().addDiscriminator( p_value );
	}



	public String debug() {
		StringList result = new StringList( "\n" );
		
		result.add( "HEADER " + headerRow );
		result.add( totalGroup.debug( "  " ) );
		
		return result.toString();
	}



	public void setSubTotalIndexValue( Value p_value ) {
		getCurrentGroup().setTotalChartIndexValue( p_value );
	}

}
