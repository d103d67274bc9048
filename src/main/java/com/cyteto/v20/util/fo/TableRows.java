/*
 * Holds a group of rows plus before and after border styles. Table uses it for its header, footer
 * and body, and each use takes its tag name from Table's field alias. deepClone copies both styles
 * and deep-clones each row.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

public class TableRows {
	
	@XStreamAsAttribute
	@XStreamAlias("border-after-style")
	@XStreamConverter( value=FoEnumConverter.class, types=BorderStyle.class )
	BorderStyle borderAfterStyle;
	
	@XStreamAsAttribute
	@XStreamAlias("border-before-style")
	@XStreamConverter( value=FoEnumConverter.class, types=BorderStyle.class )
	BorderStyle borderBeforeStyle;

	@XStreamImplicit
	List<TableRow> rows = new ArrayList<TableRow>();
	
	public TableRows() {
		
	}
	
	/**
	 * The arguments come in before-then-after order. For example, Table's header passes (null,
	 * solid), which gives only a solid border after the header.
	 */
	public TableRows( BorderStyle borderBeforeStyle, BorderStyle borderAfterStyle ) {

		this.borderBeforeStyle = borderBeforeStyle;
		this.borderAfterStyle = borderAfterStyle;
		
	}

	/**
	 * Returns TableRows rather than DeepClone, and each row's deepClone result is cast back to
	 * TableRow.
	 */
	public TableRows deepClone() {
		
		TableRows copy = new TableRows( borderBeforeStyle, borderAfterStyle );
		
		for( TableRow row: rows ) {
			copy.rows.add( (TableRow) row.deepClone() );
		}
		
		return copy;
		
	}

	public List<TableRow> getRows() {
		return rows;
	}

}
