/*
 * Maps an XML Column element with XStream, describing one list column. The constructor that takes
 * a ListColumn and a ListStyle produces the form that gets saved, and createColumn turns a loaded
 * element back into a ListColumn. Enabled, Width and Grouped are nullable so that a missing
 * attribute can fall back to a default: enabled reads as true and grouped as false. Properties and
 * Geometry are only written for Editable lists, while createColumn applies them whenever they are
 * present.
 */
package com.cyteto.v20.gui.layouts.custom.xml;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.gui.layouts.ListColumn;
import com.cyteto.v20.gui.layouts.Sort;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@XStreamAlias("Column")
public class ColumnXml {

	@XStreamAlias("Name")
	@XStreamAsAttribute
	private String name;
	
	@XStreamAlias("Caption")
	@XStreamAsAttribute
	private String caption;
	
	@XStreamAlias("Sort")
	@XStreamAsAttribute
	private String sort;
	
	/**
	 * As an implicit collection, the property entries appear directly inside the Column element
	 * with no wrapping list element.
	 */
	@XStreamAlias("Properties")
	@XStreamImplicit
	private List<PropertyXml> properties;
	
	@XStreamAlias("Geometry")
	@XStreamAsAttribute
	private String geometry;
	
	@XStreamAlias("ShowSum")
	@XStreamAsAttribute
	private boolean showSum = false;
	
	@XStreamAlias("Enabled")
	@XStreamAsAttribute
	private Boolean enabled = null;
	
	@XStreamAlias("Width")
	@XStreamAsAttribute
	private Integer width = null;
	
	@XStreamAlias("Grouped")
	@XStreamAsAttribute
	private Boolean grouped = null;
	
	
	public ColumnXml() {
		
		System.out.println( "new ColumnXml();" );
		
	}
	
	// called from FieldXml
	public ColumnXml( ListColumn listColumn, ListStyle listStyle ) {
		setName( listColumn.getName() );
		setCaption( listColumn.getCaption() );
		setShowSum( listColumn.getShowSum() );
		// Each value is turned into a string by concatenation, so a null value is saved as "null".
		if ( listStyle == ListStyle.Editable && listColumn.getFieldProperties() != null ) {
			List<PropertyXml> properties = new ArrayList<PropertyXml>();
			for ( Map.Entry<String, Value> entry : listColumn.getFieldProperties() . entrySet() ) {
				properties . add( new PropertyXml( entry.getKey(), "" + entry.getValue() ) );
			}
			setProperties( properties );
		}
		if ( listStyle == ListStyle.Editable && listColumn.getGeometry() != null ) {
			setGeometry( listColumn.getGeometry() . toString() );
		}
		setEnabled( listColumn.isEnabled() );
		// Null and UNSORTED are left out, so the Sort attribute only appears for an actual sort
		// direction.
		if ( listColumn.getSorting() != null && listColumn.getSorting() != Sort.UNSORTED ) {
			setSort( listColumn.getSorting() . name() );
		}
		setWidth( listColumn.getWidth() );
		setGrouped( listColumn.isGrouped() );
	}


	public boolean getShowSum() {
		return showSum;
	}

	public void setShowSum(boolean showSum) {
		this.showSum = showSum;
	}

	
	public String getGeometry() {
		return geometry;
	}

	public void setGeometry(String geometry) {
		this.geometry = geometry;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public List<PropertyXml> getProperties() {
		return properties;
	}

	public void setProperties( List<PropertyXml> properties ) {
		this.properties = properties;
	}
	
	
	public ListColumn createColumn() {
		ListColumn column = new ListColumn();
		column.setName( getName() );
		column.setCaption( getCaption() );
		// The text must match a Sort constant name exactly, since valueOf is case-sensitive. A
		// mismatch is reported through BSM.fatal with Sort's own message.
		if ( J.notEmpty( sort ) ) {
			try {
				Sort sorting = Sort.valueOf( sort ); 
				column.setSorting( sorting );
			}
			catch ( Exception ex ) {
				BSM.fatal( ex, Sort.errorMessage( sort ) );
			}
		}
		if ( J.notEmpty( geometry ) ) {
			try {
				// The Geometry constructor parses the text; if it throws, the failure is reported
				// with Geometry's message instead of being passed on.
				column.setGeometry( new Geometry( geometry ) );
			}
			catch ( Exception ex ) {
				BSM.fatal( ex, Geometry.errorMessage( geometry ) );
			}
		}
		column.setShowSum( showSum );
		column.setEnabled( isEnabled() );
		column.setGrouped( isGrouped() );
		// Width is copied even when null, so a missing attribute leaves the column without a
		// width.
		column.setWidth( width );
		if ( J.notNull( properties ) ) {
			for ( PropertyXml property : properties ) {
				column.setFieldProperty( property.getName(), property.getValue() );
			}
		}
		return column;
	}

	
	public void setEnabled( boolean enabled ) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		// A missing Enabled attribute means enabled.
		return enabled == null ? true : enabled;
	}
	
	
	public void setGrouped( boolean grouped ) {
		this.grouped = grouped;
	}
	
	public boolean isGrouped() {
		// A missing Grouped attribute means not grouped.
		return grouped == null ? false : grouped;
	}
	
	
	public Integer getWidth() {
		return width;
	}
	
	public void setWidth( Integer width ) {
		this.width = width;
	}


}
