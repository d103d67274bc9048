/*
 * Maps an XML Field element with XStream; it can describe a plain field or a list with columns,
 * values and translations. The constructor captures a Field for saving: it writes paging settings
 * only for Editable lists and passes the list style on to each ColumnXml. When loading, the
 * getters fill in defaults for absent attributes: 10 columns per row, 10 rows per page, 0 new rows
 * and an empty multi-line value. Values can be given either as ValueXml child elements or as
 * newline-separated text, and getValues prefers the child elements.
 */
package com.cyteto.v20.gui.layouts.custom.xml;

import com.cyteto.v20.J;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.layouts.Field;
import com.cyteto.v20.gui.layouts.ListColumn;
import com.cyteto.v20.gui.layouts.ListColumns;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

@XStreamAlias("Field")
public class FieldXml {

	@XStreamAlias("Name")
	@XStreamAsAttribute
	protected String name;
	
	@XStreamAlias("Caption")
	@XStreamAsAttribute
	private String caption;

	@XStreamAlias("ColumnOrder")
	@XStreamAsAttribute
	private String columnOrder;
	
	@XStreamAlias("Dimension")
	@XStreamAsAttribute
	private String dimension;
	
	@XStreamAlias("ListStyle")
	@XStreamAsAttribute
	private String listStyle;

	@XStreamAlias("RowsPerPage")
	@XStreamAsAttribute
	private Integer rowsPerPage;
	
	@XStreamAlias("ColumnsPerRow")
	@XStreamAsAttribute
	private Integer columnsPerRow;
	
	@XStreamAlias("NewRows")
	@XStreamAsAttribute
	private Integer newRows;
	
	@XStreamAlias("Group")
	@XStreamAsAttribute
	private String group;
	
	@XStreamAlias("Collection")
	@XStreamAsAttribute
	private String collection;

	@XStreamAlias("Query")
	@XStreamAsAttribute
	private String query;

	/**
	 * Implicit, so Column elements sit directly inside the Field element.
	 */
	@XStreamImplicit
	private List<ColumnXml> columns;
	
	@XStreamImplicit
	private List<ValueXml> valuesDetail;

	/**
	 * Plain element text holding one value per line; getValues only reads it when no ValueXml
	 * children exist.
	 */
	@XStreamAlias("Values")
	private String values;
	
	@XStreamAlias("CaptionsCategory")
	@XStreamAsAttribute
	private String captionsCategory;
	
	
	@XStreamImplicit
	private List<TranslationXml> translations;
	
	@XStreamAlias("Buttons")
	@XStreamAsAttribute
	private String buttons;
	
	@XStreamAlias("MultiLine")
	@XStreamAsAttribute
	private String multiLine;
	

	
	public FieldXml( Field field ) {
		this.name = field.getName();
		
		// The caption is saved only when it is present and differs from the field name, so a
		// caption equal to the name is left out of the file.
		if ( J.notNull( field.getCaption() ) && ! J.equal( field.getCaption() . getMessage(), this.name ) ) {
			setCaption( field.getCaption() . getMessage() );
		}
		
		ListStyle listStyle = field.getListStyle();
		if ( listStyle != null ) {
			setListStyle( listStyle.name() );
		}
		
		// These fallbacks (10, 10, 0) match the getter defaults, so saving and reloading a field
		// without list config gives the same numbers.
		int columnsPerRow = field.getListConfig() == null ? 10 : field.getListConfig() . getColumnsPerRow(); 
		int rowsPerPage = field.getListConfig() == null ? 10 : field.getListConfig() . getRowsPerPage(); 
		int newRows = field.getListConfig() == null ? 0 : field.getListConfig() . getNewRows();
		// For lists that are not Editable the paging attributes stay unset, and the getters report
		// their defaults.
		if ( listStyle == ListStyle.Editable ) {
			setColumnsPerRow( columnsPerRow );
			setRowsPerPage( rowsPerPage );
			setNewRows( newRows );
		}
		if ( field.getListConfig() != null ) {
			setGroup( field.getListConfig() . getGroupField() );
		}
		
		// The columns-per-row value, defaulted above, decides how the field produces its list
		// columns.
		ListColumns listColumns = field.getListColumns( columnsPerRow );
		if ( J.notNull( listColumns ) ) {
			List<ColumnXml> columns = new ArrayList<ColumnXml>();
			for ( ListColumn listColumn : listColumns ) {
				// Passing the list style lets each column drop its properties and geometry unless
				// the list is Editable.
				columns.add( new ColumnXml( listColumn, listStyle ) );
			}
			setColumns( columns );
		}
		
		if ( field.getButtons() != null ) {
			setButtons( field.getButtons() . toString() );
		}
		
		if ( field.getDimension() != null ) {
			setDimension( field.getDimension() . toString() );
		}
		
	}
	
	
	public int getNewRows() {
		// An absent NewRows attribute reads as 0.
		return newRows == null ? 0 : newRows;
	}


	public void setNewRows( int newRows ) {
		this.newRows = newRows;
	}


	public String getGroup() {
		return group;
	}


	public void setGroup( String group ) {
		this.group = group;
	}


	public int getColumnsPerRow() {
		// An absent ColumnsPerRow attribute reads as 10.
		return columnsPerRow == null ? 10 : columnsPerRow;
	}

	
	public void setColumnsPerRow( int columnsPerRow ) {
		this.columnsPerRow = columnsPerRow;
	}


	public int getRowsPerPage() {
		// An absent RowsPerPage attribute reads as 10.
		return rowsPerPage == null ? 10 : rowsPerPage;
	}

	
	public void setRowsPerPage( int rowsPerPage ) {
		this.rowsPerPage = rowsPerPage;
	}


	public String getName() {
		return name;
	}


	public String getCaption() {
		return caption;
	}


	public void setCaption( String caption ) {
		this.caption = caption;
	}


	public String getDimension() {
		return dimension;
	}


	public void setDimension( String dimension ) {
		this.dimension = dimension;
	}


	public String getListStyle() {
		return listStyle;
	}


	public void setListStyle( String listStyle ) {
		this.listStyle = listStyle;
	}


	public String getColumnOrder() {
		return columnOrder;
	}


	public void setColumnOrder( String listColumns ) {
		this.columnOrder = listColumns;
	}


	public List<ColumnXml> getColumns() {
		return columns;
	}


	public void setColumns( List<ColumnXml> columns ) {
		this.columns = columns;
	}


	public boolean isAList() {
		// either be explicitly a list, or implicitly designated as one by having columns
		return J.notEmpty( getListStyle() ) || J.notEmpty( getColumnOrder() ) || J.notNull( getColumns() );
	}


	public String getCollection() {
		return collection;
	}

	
	public String getQuery() {
		return query;
	}
	
	
	public List<ValueXml> getValues() {
		// ValueXml child elements take priority over the text form. For example, text "Red\nGreen"
		// yields two ValueXml entries; with neither form present the result is null.
		if ( J.notNull( valuesDetail ) ) {
			return valuesDetail;
		}
		if ( J.notEmpty( values ) ) {
			// StringTokenizer merges consecutive newlines, so blank lines produce no entries.
			StringTokenizer lines = new StringTokenizer( values, "\n" );
			List<ValueXml> result = new ArrayList<ValueXml>();
			while ( lines . hasMoreTokens() ) {
				String line = lines . nextToken();
				if ( J.notEmpty( line ) ) {
					result . add( new ValueXml( line ) );
				}
			}
			return result;
		}
		else {
			return null;
		}
	}
	
	
	public String getCaptionsCategory() {
		return captionsCategory;
	}
	
	
	public List<TranslationXml> getTranslations() {
		return translations;
	}


	public String getButtons() {
		return buttons;
	}


	public void setButtons( String buttons ) {
		this.buttons = buttons;
	}
	
	
	public String getMultiLine() {
		// An absent MultiLine attribute reads as an empty string rather than null.
		return multiLine == null ? "" : multiLine;
	}
	
	public void setMultiLine( String multiLine ) {
		this.multiLine = multiLine;
	}
	
	
}
