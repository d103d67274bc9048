/*
 * Maps fo:table-row, whose cells are written inline. addText builds a text cell, and deepClone
 * deep-copies every cell along with the styling.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias( "fo:table-row" )
public class TableRow extends StaticContentElementWithText {

	public TableRow() {
		
		// use XSL default:
		marginTop = null;
		
	}
	
	@XStreamImplicit
	List<TableCell> cells = new ArrayList<TableCell>();

	/**
	 * Appends a new cell holding one Block with the text, and returns the cell so the caller can
	 * style it further.
	 */
	public TableCell addText( String text ) {
		
		Block block = new Block();
		block.addText( text );
		TableCell tableCell = new TableCell( block );
		cells.add( tableCell );
		return tableCell;

	}

	@Override
	public StaticContentElement deepClone() {
		
		// The copy gets new cell clones, but not this row's id, because clonePropertiesToCopy does
		// not copy id.
		TableRow copy = new TableRow();
		
		for( TableCell cell: cells ) {
			copy.cells.add( (TableCell) cell.deepClone() );
		}
		
		clonePropertiesToCopy( copy );
		
		return copy;
		
	}

	public List<TableCell> getCells() {
		return cells;
	}

}
