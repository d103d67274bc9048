/*
 * Static helpers that convert document links between standard and non-standard form, loading the
 * linked document through the Application when a conversion is needed. An instance binds one
 * application and client id, so it can serve as a NonStandardLinkReplacer through replace.
 * equalLinks compares links of the same form directly and otherwise converts the standard side
 * first; containsLink and containsOneLink build on it.
 */
package com.cyteto.v20.document.link;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

public class Links implements NonStandardLinkReplacer {

	private Application application;

	private String clientId;

	public Links( Application application, String clientId ) {
		this.application = application;
		this.clientId = clientId;
	}

	/**
	 * A null link gives null. Any other link is first turned into its non-standard form, which may
	 * load the document, and the key at the given index is then read from that form.
	 */
	public static String getKey( Application application, String clientId, DocumentLink link, int index )
			throws DataNotFoundException {

		if ( link == null ) {
			return null;
		}

		DocumentLink nonstandard = getNonStandardLink( application, clientId, link );
		return nonstandard.getKey( index );

	}

	/**
	 * Uses the application's own client id and key index 0, so the application must not be null
	 * here.
	 */
	public static String getFirstKey( Application application, DocumentLink link ) throws DataNotFoundException {
		return getKey( application, application.getClientId(), link, 0 );
	}

	/**
	 * A standard link is returned as is. A non-standard link is resolved by loading its document,
	 * so DataNotFoundException reaches the caller when that document is absent.
	 */
	public static DocumentLink getStandardLink( Application application, String clientId, DocumentLink nonStandardLink )
			throws DataNotFoundException {

		if ( nonStandardLink.isStandardLink() ) {

			return nonStandardLink;

		} else {

			Document document = application.load( clientId, nonStandardLink );
			return document.createDocumentLink();

		}

	}

	public static DocumentLink getNonStandardLink( Application application, String clientId, DocumentLink standardLink )
			throws DataNotFoundException {

		if ( !standardLink.isStandardLink() ) {

			// already nonstandard

			return standardLink;
		} else {

			if ( application != null ) {

				Document document = application.load( clientId, standardLink );
				DocumentLink l = document.createNonStandardLink();
				return l;

			} else {

				// without an application the document cannot be loaded, so the link is
				// returned unchanged
				return standardLink;
			}
		}

	}

	/**
	 * Reads each entry as a document link and stops at the first one that equalLinks matches; an
	 * empty list gives false.
	 */
	public static boolean containsLink( Application application, ValueList links, DocumentLink link ) {

		for ( Value value : J.iterable( links ) ) {
			DocumentLink entryLink = value.documentLinkValue();

			if ( equalLinks( application, entryLink, link ) )
				return true;
		}

		return false;

	}

	/**
	 * If either link counts as null, the result is false, so two null links are never equal.
	 */
	public static boolean equalLinks( Application application, DocumentLink link1, DocumentLink link2 ) {
		if ( J.isNull( link1 ) || J.isNull( link2 ) ) {
			return false;
		}

		// When both links have the same form, plain equals decides and nothing is loaded.
		if ( link1.isStandardLink() == link2.isStandardLink() ) {
			return link1.equals( link2 );
		} else {
			// different standard flags

			if ( !J.equal( link1.getDatastore(), link2.getDatastore() ) ) {
				// different datastores
				return false;
			}

			if ( !J.equal( link1.getDocumentType(), link2.getDocumentType() ) ) {
				// different templates
				return false;
			}

			// now convert the standard flags
			if ( link1.isStandardLink() ) {

				// Only the standard side is converted, using the application's client id, so
				// application must be non-null on this path. If the document cannot be found, the
				// links count as unequal instead of throwing.
				try {
					link1 = getNonStandardLink( application, application.getClientId(), link1 );
				} catch ( DataNotFoundException ex ) {
					return false;
				}

			} else {

				try {
					link2 = getNonStandardLink( application, application.getClientId(), link2 );
				} catch ( DataNotFoundException ex ) {
					return false;
				}

			}

			return link1.equals( link2 );

		}

	}

	/**
	 * True as soon as any link of collection2 is found in collection1; an empty collection2 gives
	 * false.
	 */
	public static boolean containsOneLink( Application application, ValueList collection1, ValueList collection2 ) {
		for ( Value value : J.iterable( collection2 ) ) {
			if ( containsLink( application, collection1, value.documentLinkValue() ) )
				return true;
		}

		return false;
	}

	public static ValueList getStandardLinks( Application application, ValueList collection ) {
		// TODO: Implement this
		return collection;
	}

	/**
	 * Resolves through the application and client id bound in the constructor.
	 */
	@Override
	public DocumentLink replace( DocumentLink nonStandardLink ) throws DataNotFoundException {
		return getStandardLink( application, clientId, nonStandardLink );
	}

	/**
	 * Null values and values that are not links come back unchanged. A link whose document cannot
	 * be found also keeps its original value.
	 */
	public static Value getNonStandardLink( Application application, String clientId, Value value ) {
		if ( value.isNull() )
			return value;
		// 8 is the document link value type
		if ( value.getType() == 8 ) {
			try {
				value = new Value( getNonStandardLink( application, clientId, value.documentLinkValue() ) );
			} catch ( DataNotFoundException e ) {
				// ignore
			}
		}
		return value;
	}

	/**
	 * The trimmed text of the target is parsed as a DocumentLink where possible. For example, text
	 * that fails to parse becomes a text Value instead.
	 */
	public static Value createValue( Object target ) {

		if ( target != null ) {
			String text = J.trim( target.toString() );

			try {
				DocumentLink link = new DocumentLink( text );
				return new Value( link );
			} catch ( MalformedDocumentLinkException ex ) {
				// not every text is a DocumentLink, so it is kept as a plain text value
				return new Value( text );
			}
		} else {

			// A null target yields a byte Value of zero, not a null reference.
			return new Value( (byte)0 );

		}

	}

}
