/*
 * Gathers the sort columns of a report definition into a set ordered by priority. Only visible
 * columns with a non-empty sort key take part. Because the set is a TreeSet, a column whose
 * priority equals an earlier one is not added.
 */
package com.cyteto.v20.report;

import com.cyteto.v20.J;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class SortColumns implements
		Iterable<SortColumn>
{
	
	
	private SortedSet<SortColumn> columns;
	
	
	{
		columns = new TreeSet<>();
	}
	
	
	public SortColumns( ReportDefinition reportDefinition ) {
		
		int c = 0;
		for ( int i = 0; i < reportDefinition.size(); i++ ) {
			ReportColumn column = reportDefinition.get( i );
			String sortKey = column.getSortKey();
			if ( J.notEmpty( sortKey ) && column.isVisible() ) {
				columns.add( new SortColumn( i, c, column.getAsc(), sortKey ) );
			};
			// c counts visible columns only, so with column 0 hidden, definition column 1 gets
			// visible index 0.
			if ( column.isVisible() ) {
				c++;
			}
		}
		
	}
	
	
	@Override
	public Iterator<SortColumn> iterator() {
		return columns.iterator();
	}
	

}
