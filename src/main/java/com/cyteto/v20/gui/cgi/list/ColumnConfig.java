package com.cyteto.v20.gui.cgi.list;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.SortOrder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The columns of a list, in display order. Subclasses fill the columns from their source
 * (a config string, a template, or the caller). Columns may belong to a parent column, a common
 * header named by ListColumn.getParent().
 */
public class ColumnConfig {

	protected Application application;

	protected List<ListColumn> columns = new ArrayList<ListColumn>();

	private Map<String, ListColumn> parentColumns = new LinkedHashMap<String, ListColumn>();

	public ColumnConfig( Application application ) {
		this.application = application;
	}

	/**
	 * The live list of columns.
	 */
	public List<ListColumn> getColumns() {
		return columns;
	}

	/**
	 * The first column with the given field name, or null.
	 */
	public ListColumn getColumn( String field ) {
		for ( ListColumn column : columns ) {
			if ( field != null && field.equals( column.getField() ) ) {
				return column;
			}
		}
		return null;
	}

	public void add( ListColumn column ) {
		columns.add( column );
	}

	/**
	 * The header column of the given name, which groups the columns whose parent it is. With
	 * create, a missing one is created, captioned with its name; otherwise null is returned.
	 */
	public ListColumn getParentColumn( String name, boolean create ) {
		ListColumn parent = parentColumns.get( name );
		if ( parent == null && create ) {
			parent = new ListColumn( name, Loc.name( name ), SortOrder.UNSORTED, null, null, ColumnType.VALUE,
					null, false, EditorType.None, null );
			parentColumns.put( name, parent );
		}
		return parent;
	}

	/**
	 * The columns as a column configuration string, in the form ListColumnConfigParser reads:
	 * e.g. "Timestamp DESC, Costs/Amount SUM 80".
	 */
	public String format() {
		StringBuilder result = new StringBuilder();
		for ( ListColumn column : columns ) {
			if ( result.length() > 0 ) {
				result.append( ", " );
			}
			if ( column.getParent() != null ) {
				result.append( column.getParent() ).append( '/' );
			}
			result.append( column.getField() );
			if ( column.getSortOrder() == SortOrder.ASCENDING ) {
				result.append( " ASC" );
			} else if ( column.getSortOrder() == SortOrder.DESCENDING ) {
				result.append( " DESC" );
			}
			if ( column.hasSum() ) {
				result.append( " SUM" );
			}
			if ( column.isGrouped() ) {
				result.append( " GROUP" );
			}
			if ( column.getWidth() > 0 ) {
				result.append( ' ' ).append( column.getWidth() );
			}
		}
		return result.toString();
	}

}
