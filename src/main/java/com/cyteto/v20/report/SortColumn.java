/*
 * Holds one sort column: its index in the report definition, its index among visible columns, its
 * direction and a priority string. Instances order by plain string comparison of the priority, so
 * "10" sorts before "9".
 */
package com.cyteto.v20.report;

public class SortColumn implements 
		Comparable<SortColumn>
{
	
	
	private int columnIndex;
	private boolean ascending;
	private String priority;
	private int visibleIndex;
	
	
	public SortColumn( int columnIndex, int visibleIndex, boolean ascending, String priority ) {
		super();
		this.columnIndex = columnIndex;
		this.visibleIndex = visibleIndex;
		this.ascending = ascending;
		this.priority = priority;
	}

	
	@Override
	public int compareTo( SortColumn other ) {
		return priority.compareTo( other.priority );
	}


	public int getColumnIndex() {
		return columnIndex;
	}


	public int getVisibleIndex() {
		return visibleIndex;
	}


	public boolean isAscending() {
		return ascending;
	}


	public String getPriority() {
		return priority;
	}
	
	
}
