/*
 * Maps fo:table-cell, whose child elements are written inline along with a display-align
 * attribute. deepClone clones each child and copies the styling and text attributes.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias( "fo:table-cell" )
public class TableCell extends StaticContentElementWithText {
	
	public TableCell() {
		
	}
	
	/**
	 * Makes the given element the cell's only content and sets marginTop to null.
	 */
	public TableCell( StaticContentElement element ) {
		content.add( element );
		marginTop = null;
	}

	@XStreamAsAttribute
	@XStreamAlias( "display-align" )
	DisplayAlign displayAlign;

	@XStreamImplicit
	List<StaticContentElement> content = new ArrayList<StaticContentElement>();

	@Override
	public DeepClone deepClone() {
		
		TableCell copy = new TableCell();
		
		copy.displayAlign = displayAlign;
		
		for( StaticContentElement element: content ) {
			// The cast is needed because deepClone is declared to return DeepClone. The copy's id
			// stays null, because no field copy includes it.
			copy.content.add( (StaticContentElement) element.deepClone() );
		}

		clonePropertiesToCopy( copy );

		return copy;
		
	}

	public List<StaticContentElement> getContent() {
		return content;
	}

}
