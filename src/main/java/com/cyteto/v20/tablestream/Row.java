package com.cyteto.v20.tablestream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One row of a table stream: its cells in column order and the row's index in the original
 * order.
 */
public class Row
			implements Serializable
{

	private static final long serialVersionUID = 1L;

	private List<Cell> cells = new ArrayList<>();
	private int originalIndex;


	public void add( Cell cell ) {
		cells.add( cell );
	}


	/**
	 * Null when the row has no cell at the index.
	 */
	public Cell getCell( int index ) {
		return index < cells.size() ? cells.get( index ) : null;
	}


	public int getOriginalIndex() {
		return originalIndex;
	}


	public void setOriginalIndex( int originalIndex ) {
		this.originalIndex = originalIndex;
	}


	/**
	 * Orders rows by the columns of the sort index (1-based, negative for descending), missing
	 * cells first, then by original index, so rows with equal keys keep their order.
	 */
	public static Comparator<Row> comparator( SortIndex sortIndex ) {
		return ( a, b ) -> {
			for( int index : sortIndex ) {
				int column = Math.abs( index ) - 1;
				Cell ca = a.getCell( column );
				Cell cb = b.getCell( column );
				int result = ca == null || cb == null
						? ( ca == null ? ( cb == null ? 0 : -1 ) : 1 )
						: ca.compareTo( cb );
				if( result != 0 ) {
					return index < 0 ? -result : result;
				}
			}
			return Integer.compare( a.getOriginalIndex(), b.getOriginalIndex() );
		};
	}

}
