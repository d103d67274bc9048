package com.cyteto.v20.gui.gui5.views;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.gui.gui5.Gui5Ref;

/**
 * A link to a row of a grid field of a view, which need not be saved yet. It names the view by
 * its ref, the grid field and the row index; its text form is
 * <pre>+.|field|index|parent ref</pre>
 * The row document, when known, is bound to the link.
 */
public class NewDocumentLink extends DocumentLink {

	public static final String PREFIX = "+.|";

	private static final String SEP = "|";

	private final String field;

	private final int index;

	private final Gui5Ref parent;


	public NewDocumentLink( String field, int index, Gui5Ref parent, Document document ) {
		this.field = field;
		this.index = index;
		this.parent = parent;
		if ( document != null ) {
			setDocumentType( document.getType() );
			setDocument( document );
		}
	}


	/**
	 * Parses the text form; anything else is malformed.
	 */
	public static NewDocumentLink parse( String text ) throws MalformedDocumentLinkException {
		if ( text == null || !text.startsWith( PREFIX ) ) {
			throw new MalformedDocumentLinkException( text );
		}
		String[] tokens = text.substring( PREFIX.length() ).split( "\\|", 3 );
		if ( tokens.length != 3 || tokens[0].isEmpty() || tokens[2].isEmpty() ) {
			throw new MalformedDocumentLinkException( text );
		}
		int index;
		try {
			index = Integer.parseInt( tokens[1] );
		} catch ( NumberFormatException ex ) {
			throw new MalformedDocumentLinkException( text );
		}
		return new NewDocumentLink( tokens[0], index, new Gui5Ref( tokens[2] ), null );
	}


	/**
	 * The grid field of the parent view that holds the row.
	 */
	public String getField() {
		return field;
	}


	/**
	 * The position of the row in the grid.
	 */
	public int getIndex() {
		return index;
	}


	/**
	 * The ref of the view that shows the grid.
	 */
	public Gui5Ref getParent() {
		return parent;
	}


	@Override
	public String toString() {
		return PREFIX + field + SEP + index + SEP + parent;
	}


	@Override
	public boolean equals( Object obj ) {
		return obj instanceof NewDocumentLink && toString().equals( obj.toString() );
	}


	@Override
	public int hashCode() {
		return toString().hashCode();
	}

}
