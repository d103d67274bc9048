/*
 * Maps fo:static-content, whose child elements are written inline through the implicit list.
 * Helpers wrap text or an image in a Block before adding it. removeHiddenElements filters the
 * top-level elements through a DataProvider.
 */
package com.cyteto.v20.util.fo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias( "fo:static-content" )
public class StaticContent {
	
	public StaticContent( String flowName ) {
		this.flowName = flowName;
	}
	
	@XStreamAsAttribute
	@XStreamAlias("flow-name")
	String flowName;

	@XStreamAsAttribute
	@XStreamAlias( "display-align" )
	DisplayAlign displayAlign;

	@XStreamImplicit
	List<StaticContentElement> elements = new ArrayList<StaticContentElement>();

	public void add( StaticContentElement block ) {
		getElements().add( block );
	}

	public List<StaticContentElement> getElements() {
		// Recreates the list when the field is null, so every other method can rely on a usable
		// list.
		if( elements == null ) elements = new ArrayList<StaticContentElement>(); 
		return elements;
	}

	public void addText( String text ) {
		Block block = new Block();
		block.add( new Inline( text ) );
		add( block );
	}
	
	public void addImage( String src ) {
		Block block = new Block();
		block.add( new ExternalGraphic( src ) );
		add( block );
	}

	/**
	 * Expects the first element to be a Block whose first child is an Inline, as addText builds
	 * it. Other content fails with a cast error, and an empty list fails with an index error.
	 */
	public String getText() {
		return ( (Inline) ( (Block) getElements().get( 0 ) ).get( 0 ) ).text;
	}

	public int size() {
		return getElements().size();
	}

	public StaticContentElement get( int index ) {
		return getElements().get( index );
	}

	/**
	 * Returns the first element whose id matches, or null if none does. Elements with a null id
	 * never match, and neither does a null argument.
	 */
	public StaticContentElement find( String id ) {
		for( StaticContentElement element: getElements() ) {
			if( element.id != null && element.id.equals( id ) ) return element;
		}
		return null;
		
	}

	/**
	 * Checks only top-level elements, so elements nested inside a Block or a TableCell are never
	 * tested. Kept elements keep their order in a new list that replaces the field.
	 */
	public void removeHiddenElements( DataProvider dataProvider ) {

		ArrayList<StaticContentElement> newElements = new ArrayList<>();
		for( StaticContentElement element: getElements() ) {
			if( !dataProvider.isHidden( element ) ) {
				newElements.add( element );
			}
		}

		elements = newElements;
		
	}

}
