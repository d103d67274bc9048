/*
 * Groups rows one level below itself, using child groups made by a GroupFactory plus its own
 * totals row. Print calls go to the current child, which is created on first use. Total calls land
 * in the own totals row only while no child is open. finishGroup for the next level closes the
 * child so that the next print starts a new one, and size and getRows join the children's rows
 * around the totals row.
 */
package com.cyteto.v20.report.data.impl;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.report.ReportCell;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.data.DataGroup;
import com.cyteto.v20.report.data.DataRow;
import com.cyteto.v20.report.data.GroupFactory;
import com.cyteto.v20.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class CompoundDataGroup implements DataGroup {
	
	/**
	 * Totals for this whole compound group; printTotal and printTotalIndex fill it while no child
	 * group is open.
	 */
	private DataRow totalsRow = new StandardRow();
	
	/**
	 * The open child group; it is null after construction and after its level is finished.
	 */
	private DataGroup currentGroup;
	private List<DataGroup> groups = new ArrayList<>();
	
	private int id;
	
	private GroupFactory factory;
	
	
	
	public CompoundDataGroup( int p_id, GroupFactory p_factory ) {
		super();
		
		id = p_id;
		factory = p_factory;
	}
	
	
	
	@Override
	public DataGroup getCurrentGroup() {
		// Because the child is created lazily, a finished group stays closed: the next print after
		// finishGroup gets a fresh child, which is appended to groups.
		if ( currentGroup == null ) {
			currentGroup = factory.createSubGroupFor( id );
			groups.add( currentGroup );
		}
		return currentGroup;
	}
	
	
	
	@Override
	public int size( ShowSums p_includeSums, ShowSums p_includeSubSums ) {
		int size = 0;
		for ( DataGroup group : groups ) {
			// Children get the subtotal setting for both arguments, so their own totals rows count
			// as subtotals. For example, children of 3 and 2 rows with subtotals BELOW and totals
			// ABOVE give 4 + 3 + 1 = 8.
			size += group.size( p_includeSubSums, p_includeSubSums );
		}
		if ( p_includeSums == ShowSums.ABOVE || p_includeSums == ShowSums.BELOW ) {
			++size;
		}
		return size;
	}
	
	
	
	@Override
	public List<DataRow> getRows( ShowSums p_includeSums, ShowSums p_includeSubSums ) {
		List<DataRow> rows = new ArrayList<>();
		for ( DataGroup group : groups ) {
			// Same rule as size: each child's totals row is placed by the subtotal setting, and
			// this group's totals row by p_includeSums.
			rows.addAll( group.getRows( p_includeSubSums, p_includeSubSums ) );
		}
		if ( p_includeSums == ShowSums.ABOVE ) {
			rows.add( 0, totalsRow );
		}
		else if ( p_includeSums == ShowSums.BELOW ) {
			rows.add( totalsRow );
		}
		return rows;
	}



	@Override
	public void printIndex( byte p_indexType ) {
		getCurrentGroup().printIndex( p_indexType );
	}



	@Override
	public void printTotalIndex( byte p_indexType ) {
		// Before the first child and right after finishGroup, total index cells belong to this
		// group; while a child is open, they pass down to it.
		if ( currentGroup == null ) {
			totalsRow.add( new IndexCell( p_indexType ) );
		}
		else {
			getCurrentGroup().printTotalIndex( p_indexType );
		}
	}



	@Override
	public void printIndex( String p_string ) {
		getCurrentGroup().printIndex( p_string );
	}



	@Override
	public void printColumn( ReportCell p_cell, boolean p_formatAsSum ) {
		getCurrentGroup().printColumn( p_cell, p_formatAsSum );
	}



	@Override
	public void printTotal( ReportCell p_cell, boolean p_formatAsSum, boolean p_isSubTotal ) {
		if ( currentGroup == null ) {
			totalsRow.add( new ValueCell( p_cell, p_formatAsSum, p_isSubTotal, !p_isSubTotal ) );
		}
		else {
			getCurrentGroup().printTotal( p_cell, p_formatAsSum, p_isSubTotal );
		}
	}



	@Override
	public void finishRow() {
		if ( currentGroup != null ) {
			currentGroup.finishRow();
		}
	}



	@Override
	public void setChartIndexValue( Value p_value ) {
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
	public void finishGroup( int p_level ) {
		// Only a level one above this group's id closes the current child. With id 0,
		// finishGroup(1) finishes the row and drops the child, while finishGroup(2) is passed down
		// to the child.
		if ( id == p_level - 1 ) {
			finishRow();
			currentGroup = null;
		}
		else {
			if ( currentGroup != null ) {
				currentGroup.finishGroup( p_level );
			}
		}
	}
	
	
	
	@Override
	public String toString() {
		return CollectionUtils.toString( groups, "\n" ) + "\nTOTAL " + totalsRow;
	}
	
	
	
	@Override
	public void addDiscriminator( Value p_value ) {
		getCurrentGroup().addDiscriminator( p_value );
	}



	@Override
	public String debug( String p_indent ) {
		StringList result = new StringList( "\n" );
		
		result.add( p_indent + "COMPOUND GROUP" );
		for ( DataGroup group : groups ) {
			result.add( group.debug( p_indent + "  " ) );
		}
		result.add( p_indent + "COMPOUND TOTAL: " + totalsRow.toString() );
		
		return result.toString();
	}



	@Override
	public void setTotalChartIndexValue( Value p_indexValue ) {
		totalsRow.setIndexValue( p_indexValue );
	}



	@Override
	public DataRow getCurrentRow() {
		return getCurrentGroup().getCurrentRow();
	}

}
