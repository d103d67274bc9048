/*
 * Describes one view's layout as an insertion-ordered map: tabs keyed by their name and the column
 * list under "cols". Next to it, annotated fields hold row, list, group and grid action lists, a
 * group field, a state id, header hiding and selectability. Action lists stay null until the first
 * add, except that initRowActions forces an empty row list. getColumnsFlat walks nested column
 * groups depth first and returns only leaf columns. toString gives the Pojos JSON.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.J;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.pojo.FieldName;
import com.cyteto.v20.pojo.Pojos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Structure extends LinkedHashMap<String, Object> {
	
	private static final long serialVersionUID = 1L;
	
	@FieldName("rowActions") private List<ActionString> rowActions;
	@FieldName("listActions") private List<ActionString> listActions;
	@FieldName("groupActions") private List<ActionString> groupActions;
	@FieldName("gridActions") private List<ActionString> gridActions;
	@FieldName("groupField") private String groupField; 
	@FieldName("stateId") private String stateId;
	@FieldName("hideHeaders") private Boolean hideHeaders;
	@FieldName("selectable") public Boolean selectable;

	public Tab addTab( String name, String caption ) {
		Tab tab = new Tab( caption );
		addTab( name, tab );
		return tab;
	}
	
	
	public void addTab( String name, Tab tab ) {
		put( name, tab );
	}
	
	
	@Override
	public String toString() {
		return Pojos.createJson( this ).toString();
	}


	public List<Column> getColumns() {
		@SuppressWarnings("unchecked")
		List<Column> columns = (List<Column>) get( "cols" );
		if ( columns == null ) {
			columns = new ArrayList<>();
			put( "cols", columns );
		}
		return columns;
	}


	public List<ActionString> getRowActions() {
		return rowActions;
	}


	public void addRowAction( ActionString actionString ) {
		if ( rowActions == null ) {
			rowActions = new ArrayList<>();
		}
		rowActions.add( actionString );
	}


	/**
	 * Creates an empty list without adding to it, so getRowActions then returns an empty list
	 * instead of null.
	 */
	public void initRowActions() {
		if ( rowActions == null ) {
			rowActions = new ArrayList<>();
		}
	}


	public List<ActionString> getListActions() {
		return listActions;
	}


	public void addListAction( ActionString actionString ) {
		if ( listActions == null ) {
			listActions = new ArrayList<>();
		}
		listActions.add( actionString );
	}


	public List<ActionString> getGroupActions() {
		return groupActions;
	}


	public void addGroupAction( ActionString actionString ) {
		if ( groupActions == null ) {
			groupActions = new ArrayList<>();
		}
		groupActions.add( actionString );
	}


	public List<ActionString> getGridActions() {
		return gridActions;
	}


	public void addGridAction( ActionString actionString ) {
		if ( gridActions == null ) {
			gridActions = new ArrayList<>();
		}
		gridActions.add( actionString );
	}


	public void setGroupField( String groupField ) {
		this.groupField = groupField;
	}

	
	public String getStateId() {
		return stateId;
	}


	public void setStateId( String id ) {
		stateId = id;
	}


	public Boolean getHideHeaders() {
		return hideHeaders;
	}


	public void setHideHeaders( Boolean hideHeaders ) {
		this.hideHeaders = hideHeaders;
	}

	
	public List<Column> getColumnsFlat() {
		List<Column> realColumns = new ArrayList<>();
		getColumnsFlat( getColumns(), realColumns );
		return realColumns;
	}


	/**
	 * Depth-first, order-keeping flattening: a column counts as a leaf when J.isEmpty holds for
	 * its children. E.g. [A, G(B, C), D] yields [A, B, C, D].
	 */
	private static void getColumnsFlat( List<Column> columns, List<Column> realColumns ) {
		for ( Column column : columns ) {
			List<Column> childColumns = column.getChildColumns();
			if ( J.isEmpty( childColumns ) ) {
				realColumns.add( column );
			} else {
				getColumnsFlat( childColumns, realColumns );
			}
		}
	}

	
}
