/*
 * Holds a layout as a map from tab name to an ordered list of field rows, filled either from an
 * XML file through load or by addField and addRow calls. getRows(tab, true) creates a tab's row
 * list the first time it is needed, and every add goes through it; lookups such as getField,
 * getFields and getFieldRow only search lists that already exist. When a base layout is given, its
 * spacing seeds the superclass, and addField(caption, field) copies the base layout's matching
 * field into a new single-field row. setTabOrder also sets hasTabs, and getAllTab and setAllTab
 * read tabOrder, so setTabOrder has to run before either of them.
 */
package com.cyteto.v20.gui.layouts.custom;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.layouts.Field;
import com.cyteto.v20.gui.layouts.FieldRow;
import com.cyteto.v20.gui.layouts.Layout;
import com.cyteto.v20.gui.layouts.TabOrder;
import com.cyteto.v20.gui.layouts.base.AbstractLayout;
import com.cyteto.v20.gui.layouts.custom.xml.LayoutXml;
import com.cyteto.v20.gui.tabs.AllTab;
import com.cyteto.v20.util.xml.XStreamFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomLayout extends AbstractLayout {

	private String documentType;
	
	// tab name --> rows
	private Map<String, List<FieldRow>> tabs = new HashMap<String, List<FieldRow>>();
	
	private Layout baseLayout = null;
	
	private String id;
	
	
	public CustomLayout( Layout baseLayout, String id ) {
		// With no base layout the spacing falls back to 0.
		super( baseLayout != null ? baseLayout.getSpacing() : 0 );
		this.baseLayout = baseLayout;
		this.id = id;
	}

	
	
	@Override
	public boolean isIncluded( String tabName, String fieldName ) {
		// A field that cannot be found counts as included, so only a field that is present and
		// marked hidden is left out.
		Field field = getField( tabName, fieldName );
		if ( field != null ) {
			return ! field.getHidden();
		}
		else {
			return true;
		}
	}
	
	
	/**
	 * Always returns null, whatever the field name.
	 */
	public FieldRow getGroupOfField(String fieldName) {
		return null;
	}

	
	
	/**
	 * The layout id is set to the file's simple name, not its full path, before LayoutXml builds
	 * the layout.
	 */
	public static CustomLayout load( Layout baseLayout, File file, String clientId, Document document ) throws IOException {
		XStreamFile xfile = new XStreamFile( file );
		LayoutXml layoutXml = LayoutXml.parse( xfile );
		layoutXml.setId( file.getName() );
		return layoutXml.getLayout( baseLayout, clientId, document );
	}


	
	public String getDocumentType() {
		return documentType;
	}


	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}
	
	
	private TabOrder tabOrder;
	
	@Override
	public TabOrder getTabOrder() {
		return tabOrder;
	}
	
	@Override
	public void setTabOrder( TabOrder tabOrder ) {
		this.tabOrder = tabOrder;
		// hasTabs is derived here, so calling this with null throws a NullPointerException.
		setHasTabs( ! tabOrder.isNull() );
	}

	
	@Override
	public AllTab getAllTab() {
		// Throws a NullPointerException until setTabOrder has been called.
		return tabOrder.getAllTab();
	}
	
	public void setAllTab( AllTab allTab ) {
		getTabOrder().setAllTab( allTab );
	}



	private boolean hasTabs = false;
	
	@Override
	public boolean getHasTabs() {
		return hasTabs;
	}
	
	public void setHasTabs( boolean hasTabs ) {
		this.hasTabs = hasTabs;
	}


	@Override
	public List<FieldRow> getRows( String tabName ) {
		return getRows( tabName, false );
	}
	
	
	/**
	 * For an unknown tab this returns null unless create is true. A newly created list is stored
	 * in the map, so later adds to it appear in the layout.
	 */
	public List<FieldRow> getRows( String tabName, boolean create ) {
		List<FieldRow> rows = tabs.get( tabName );
		if ( rows == null && create ) {
			rows = new ArrayList<FieldRow>();
			tabs.put( tabName, rows );
		}
		return rows;
	}

	
	
	/**
	 * Rows are concatenated tab by tab in map order, and a row shared by two tabs appears twice.
	 */
	public List<FieldRow> getAllRows() {
		List<FieldRow> all = new ArrayList<FieldRow>();
		for ( String tabName : tabs.keySet() ) {
			List<FieldRow> rows = tabs.get( tabName );
			if ( rows != null ) {
				all.addAll( rows );
			}
		}
		return all;
	}
	

	public void addField( String caption, String field ) {
		Field baseField = null;
		if ( baseLayout != null ) {
			// The base field is looked up with the caption as the tab name. It stays null when
			// there is no base layout or no match.
			baseField = baseLayout.getField( caption, field ); 
		}
		getRows( caption, true ) . add( FieldRow.singleField( baseField, field ) ); 
	}


	
	@Override
	public void addRow( String tabName, FieldRow row ) {
		getRows( tabName, true ) . add( row );
	}

	
	@Override
	public void addRow( String tabName, FieldRow row, int index ) {
		// ArrayList.add throws IndexOutOfBoundsException unless index is between 0 and the current
		// row count.
		getRows( tabName, true ).add( index, row );
	}
	

	public static String createFilename( String documentType, String layoutName ) {
		return "Layout_" + documentType + "_" + J.onEmpty( layoutName, "Default" ) + ".xml";
	}

	
	@Override
	public Field getField( String tab, String field ) {
		List<FieldRow> rows = tabs.get( tab );
		// An unknown tab name falls back to the only tab when exactly one exists. For example,
		// with tabs {"Main"}, getField("Details", "x") searches "Main"; with two tabs it returns
		// null.
		if ( rows == null && tabs.size() == 1 ) {
			rows = tabs.values() . iterator() . next();
		}
		if ( rows == null ) {
			return null;
		}
		for ( FieldRow row : rows ) {
			for ( Field f : row ) {
				// The first matching field in row order wins.
				if ( f . getName() . equals( field ) ) {
					return f;
				}
			}
		}
		return null;
	}

	

	public void addField( String tab, Field field ) {
		getRows( tab, true ) . add( FieldRow.singleField( field ) );
	}



	@Override
	public Map<String, Field> getFields(String fieldName) {
		// The result holds at most one field per tab: if a name occurs twice in one tab, the later
		// occurrence replaces the earlier.
		Map<String, Field> result = new HashMap<>();
		for (Map.Entry<String, List<FieldRow>> tabEntry : tabs.entrySet()) {
			String tab = tabEntry.getKey();
			List<FieldRow> rows = tabEntry.getValue();
			for ( FieldRow row : rows ) {
				for ( Field f : row ) {
					if ( f . getName() . equals( fieldName ) ) {
						result. put( tab, f );
					}
				}
			}
		}
		return result;
	}



	@Override
	public String getId() {
		return id;
	}



	@Override
	public FieldRow getFieldRow(String tabName, String fieldName) {
		if (tabs.containsKey(tabName)) {
			// Returns the first row in the tab that contains the field.
			for (FieldRow row : getRows(tabName)) {
				if (row.containsField(fieldName)) {
					return row;
				}
			}
		}
		return null;
	}



	@Override
	public boolean removeRow(String tabName, FieldRow row) {
		if (tabs.containsKey(tabName)) {
			// List.remove(Object) matches by equals and removes only the first such row.
			return tabs.get(tabName).remove(row);
		}
		else {
			return false;
		}
	}



	@Override
	public FieldRow removeRow(String tabName, int index) {
		if (tabs.containsKey(tabName)) {
			// An index outside the tab's list throws IndexOutOfBoundsException instead of
			// returning null.
			return tabs.get(tabName).remove(index);
		}
		else {
			return null;
		}
	}



	@Override
	public boolean hasTab(String tabName) {
		return tabs.containsKey(tabName);
	}
	
	
}
