/*
 * Maps fo:table-column, carrying only its column-width attribute.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias( "fo:table-column" )
public class TableColumn {
	
	public TableColumn( String columnWidth ) {
		this.columnWidth = columnWidth;
	}
	
	@XStreamAsAttribute
	@XStreamAlias( "column-width" )
	String columnWidth;

}
