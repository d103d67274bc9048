/*
 * Leaf group holding a flat list of rows plus one totals row. Print calls add cells to the current
 * row, which is created and appended on first use. finishRow or finishGroup closes that row, so
 * the next print starts a new one. Total calls go to the totals row, which getRows and size
 * include only when totals are shown above or below.
 */
package com.cyteto.v20.report.data.impl;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.report.ReportCell;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.data.DataGroup;
import com.cyteto.v20.report.data.DataRow;
import com.cyteto.v20.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class SimpleDataGroup implements DataGroup {
	
	private DataRow currentRow;
	private List<DataRow> rows = new ArrayList<>();
	/**
	 * Totals of this group; printTotal, printTotalIndex and setTotalChartIndexValue write here,
	 * never into the rows list.
	 */
	private DataRow totalsRow = new StandardRow();
	
	
	
	public SimpleDataGroup() {
		super();
	}
	
	
	
	@Override
	public DataGroup getCurrentGroup() {
		return this;
	}
	
	
	
	@Override
	public int size( ShowSums p_includeSums, ShowSums p_includeSubSums ) {
		// A leaf ignores the subtotal argument. For example, 4 rows with totals BELOW give 5, and
		// with a setting other than ABOVE or BELOW they give 4.
		int size = rows.size();
		if ( p_includeSums == ShowSums.ABOVE || p_includeSums == ShowSums.BELOW ) {
			++size;
		}
		return size;
	}
	
	
	
	@Override
	public List<DataRow> getRows( ShowSums p_includeSums, ShowSums p_includeSubSums ) {
		// Copying keeps callers from changing this group's list, though the row objects themselves
		// are shared.
		List<DataRow> result = new ArrayList<>( rows );
		if ( p_includeSums == ShowSums.ABOVE ) {
			result.add( 0, totalsRow );
		}
		else if ( p_includeSums == ShowSums.BELOW ) {
			result.add( totalsRow );
		}
		return result;
	}



	@Override
	public void printIndex( byte p_indexType ) {
		getCurrentRow().add( new IndexCell( p_indexType ) );
	}



	@Override
	public void printIndex( String p_text ) {
		getCurrentRow().add( new IndexCell( p_text ) );
	}



	@Override
	public void printColumn( ReportCell p_cell, boolean p_formatAsSum ) {
		getCurrentRow().add( new ValueCell( p_cell, p_formatAsSum, false, false ) );
	}



	@Override
	public void printTotal( ReportCell p_cell, boolean p_formatAsSum, boolean p_isSubTotal ) {
		totalsRow.add( new ValueCell( p_cell, p_formatAsSum, p_isSubTotal, !p_isSubTotal ) );
	}



	@Override
	public void finishRow() {
		// Only drops the reference; no empty row is added unless a later call opens one.
		currentRow = null;
	}



	@Override
	public void setChartIndexValue( Value p_value ) {
		getCurrentRow().setIndexValue( p_value );
	}



	@Override
	public void setRowRef( DocumentLink p_link ) {
		getCurrentRow().setRowRef( p_link );
	}



	@Override
	public void setClientId( String p_clientId ) {
		getCurrentRow().setClientId( p_clientId );
	}



	@Override
	public DataRow getCurrentRow() {
		if ( currentRow == null ) {
			// The row enters the list when it is opened, not when it is finished, so getRows also
			// returns a row that is still being printed.
			currentRow = new StandardRow();
			rows.add( currentRow );
		}
		return currentRow;
	}



	@Override
	public void finishGroup( int level ) {
		// The level is ignored: finishing any level just closes the current row.
		finishRow();
	}
	
	
	
	@Override
	public String toString() {
		return CollectionUtils.toString( rows, "\n" ) + "\nTOTAL " + totalsRow;
	}



	@Override
	public void printTotalIndex( byte p_indexType ) {
		totalsRow.add( new IndexCell( p_indexType ) );
	}



	@Override
	public void addDiscriminator( Value p_value ) {
		getCurrentRow().addDiscriminator( p_value );
	}



	@Override
	public String debug( String p_indent ) {
		StringList result = new StringList( "\n" );
		
		result.add( p_indent + "SIMPLE GROUP" );
		int i = 1;
		for ( DataRow row : rows ) {
			result.add( p_indent + "  " + i++ + ": " + row.toString() );
		}
		result.add( p_indent + "SIMPLE TOTAL: " + totalsRow.toString() );
		
		return result.toString();
	}



	@Override
	public void setTotalChartIndexValue( Value p_indexValue ) {
		totalsRow.setIndexValue( p_indexValue );
	}

}
