package com.cyteto.v20.history.report;

import com.cyteto.v20.J;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.time.LocalDateTime;
import java.util.TreeSet;

/**
 * Transaction of one or more changes on history fields,
 * done by the same user at same time.
 */
public class HistoryTransaction implements Comparable<HistoryTransaction> {

	private final TreeSet<HistoryReportRow> rows = new TreeSet<>();
	private final SimpleCompoundKey key;
	private final Integer userId;
	private final LocalDateTime time;
	
	
	/**
	 * Constructor.
	 * @param firstRow Row with first change.
	 */
	public HistoryTransaction( HistoryReportRow firstRow ) {
		
		// addRow only touches rows, which is initialized at its declaration, so it can run before
		// the final fields are set.
		addRow( firstRow );
		
		// Identity is the key of the first row, including its order and field. Later rows don't
		// change it.
		key = firstRow.getKey();
		time = firstRow.getTime();
		userId = firstRow.getUser();
		
	}


	/**
	 * Add row to transaction. You're responsible for filtering
	 * rows using {@link #accepts(HistoryReportRow)}.
	 * @param row Row to add.
	 */
	public void addRow( HistoryReportRow row ) {
		
		rows.add( row );
		
	}


	@Override
	public int compareTo( HistoryTransaction other ) {
		
		// Only time is compared. The user takes no part in the ordering of transactions.
		return time.compareTo( other.time );
		
	}


	/**
	 * Determine whether a row can be added to this transaction.
	 * @param row Row to add.
	 * @return Flag that indicates whether the row can be added.
	 */
	public boolean accepts( HistoryReportRow row ) {
		
		return J.equal( time, row.getTime() ) &&
				J.equal( userId, row.getUser() );
		
	}


	public LocalDateTime getTime() {
		
		return time;
		
	}


	public Integer getUser() {
		
		return userId;
		
	}


	public Iterable<HistoryReportRow> getRows( boolean ascending ) {
		
		// Descending returns a reverse view of the same set.
		return ascending ? rows : rows.descendingSet();
		
	}


	public int size() {
		
		return rows.size();
		
	}


	@Override
	public int hashCode() {
		
		return key.hashCode();
		
	}


	@Override
	public boolean equals( Object o ) {
		
		if( o instanceof HistoryTransaction ) {
			return key.equals( ((HistoryTransaction)o).key );
		} else {
			return false;
		}
		
	}
	
}
