package com.cyteto.v20.document.link;

import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;

/**
 * Stores links to one document type by their bare keys, joined with "|" and without the
 * datastore and type, e.g. "4711" for a link to order 4711. The datastore and type come from the
 * format. Text in the full link form, as written before the format was set, is still read.
 */
public class SimpleKeyDocumentLinkFormat extends DocumentLinkFormat {

	private static final String SEP = "|";

	private String datastore;

	private String documentType;

	private int keyCount;

	public SimpleKeyDocumentLinkFormat( String datastore, String documentType, int keyCount ) {
		this.datastore = datastore;
		this.documentType = documentType;
		this.keyCount = keyCount;
	}

	public String getDatastore() {
		return datastore;
	}

	/**
	 * The link's keys; a single key is written as it is, so that it matches the key column of the
	 * target. A standard link is written by its own text form, which has no bare keys.
	 */
	@Override
	public String format( DocumentLink link ) {
		if ( link.isStandardLink() ) {
			return link.toString();
		}
		if ( link.getKeyCount() == 1 ) {
			return link.getKey( 0 );
		}
		StringBuilder result = new StringBuilder();
		for ( int i = 0; i < link.getKeyCount(); i++ ) {
			if ( i > 0 ) {
				result.append( SEP );
			}
			result.append( LinkDataHelper.encode( link.getKey( i ), SEP ) );
		}
		return result.toString();
	}

	/**
	 * Reads as many keys as the format has; with a single key, the whole text is the key.
	 */
	@Override
	public DocumentLink parse( String text ) throws MalformedDocumentLinkException {
		if ( text == null ) {
			throw new MalformedDocumentLinkException( null );
		}
		if ( text.startsWith( "^" ) || text.startsWith( "//" ) ) {
			return new DocumentLink( text );
		}
		String[] parts = keyCount == 1 ? new String[] { text } : text.split( "\\|", -1 );
		if ( parts.length != keyCount ) {
			throw new MalformedDocumentLinkException( text );
		}
		Value[] keys = new Value[parts.length];
		for ( int i = 0; i < parts.length; i++ ) {
			keys[i] = new Value( keyCount == 1 ? parts[i] : LinkDataHelper.decode( parts[i] ) );
		}
		return new DocumentLink( datastore, documentType, keys );
	}

}
