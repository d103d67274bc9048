/*
 * Reads and writes entity values in the fields of one document, converting between document Values
 * and plain Java objects. On reads, link values are resolved into entities through the realm's
 * load; on writes, entities backed by a document become links to it, and other objects go through
 * ValueUtils.fromObject. A key counts as null when the field is missing or holds a null value.
 */
package com.cyteto.v20.entity.base;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Type;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.document.util.ValueUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The values of an entity kept in the fields of a document. Links are resolved to entities by the
 * realm (without a realm, links are given as DocumentLinks).
 */
public class DocumentNamedDataSupport implements NamedDataSupport {

	/**
	 * May be null; links are then returned as DocumentLink objects instead of being resolved.
	 */
	private final AbstractEntityRealm realm;

	private final Document document;


	public DocumentNamedDataSupport( AbstractEntityRealm realm, Document document ) {
		this.realm = realm;
		this.document = document;
	}


	@Override
	public boolean has( String key ) {
		return document.has( key );
	}


	@Override
	public boolean getNull( String key ) {
		// A missing field counts as null, so getNull can be true while has is false.
		return !document.has( key ) || document.get( key ).isNull();
	}


	@Override
	public void setNull( String key ) {
		// The field is not removed; it gets an empty Value of the field's own type, so the type
		// stays the same.
		document.set( key, new Value( document.getType( key ) ) );
	}


	@Override
	public String stringValue( String key ) {
		return document.stringValue( key );
	}


	@Override
	public boolean booleanValue( String key ) {
		return document.booleanValue( key );
	}


	@Override
	public int intValue( String key ) {
		return document.intValue( key );
	}


	@Override
	public Object entityValue( String key ) throws DataNotFoundException {
		// Checking first means a missing or empty field gives null without reading a link from it.
		if ( getNull( key ) ) {
			return null;
		}
		return entity( document.get( key ).documentLinkValue() );
	}


	@Override
	public Collection<?> collectionValue( String key ) {
		List<Object> result = new ArrayList<Object>();
		// A missing or null field gives a new empty list rather than null.
		if ( getNull( key ) ) {
			return result;
		}
		for ( Value entry : document.collectionValue( key ) ) {
			// Only link entries are resolved; every other entry is unboxed to its plain Java
			// value.
			if ( entry.getType() == Type.DOCUMENT_LINK ) {
				try {
					result.add( entity( entry.documentLinkValue() ) );
				} catch ( DataNotFoundException ex ) {
					// a link to a deleted entity is left out
				}
			} else {
				result.add( entry.unbox() );
			}
		}
		return result;
	}


	private Object entity( DocumentLink link ) throws DataNotFoundException {
		if ( link == null || realm == null ) {
			// Without a realm, or for a null link, the link itself is returned unchanged.
			return link;
		}
		// Throws DataNotFoundException when the linked document cannot be loaded, including when
		// access is refused.
		return realm.load( link );
	}


	/**
	 * Entities are stored as links to their documents, collections as value lists.
	 */
	@Override
	public void setValue( String key, Object value ) {
		try {
			// Collections are checked first, and each entry goes through toValue, so a list of
			// entities is stored as a list of links.
			if ( value instanceof Collection ) {
				ValueList list = new ValueList();
				for ( Object entry : (Collection<?>) value ) {
					list.add( toValue( entry ) );
				}
				document.set( key, list );
			} else if ( value == null ) {
				setNull( key );
			} else {
				document.set( key, toValue( value ) );
			}
		} catch ( UnsupportedValueTypeException ex ) {
			// setValue cannot throw the checked exception, so an unconvertible value is turned
			// into IllegalArgumentException.
			throw new IllegalArgumentException( ex.getMessage(), ex );
		}
	}


	private static Value toValue( Object value ) throws UnsupportedValueTypeException {
		// Only an entity whose data is a DocumentNamedDataSupport can be stored, as a link to its
		// document; any other entity throws.
		if ( value instanceof AbstractEntityImpl ) {
			NamedDataSupport data = ( (AbstractEntityImpl) value ).getData();
			if ( data instanceof DocumentNamedDataSupport ) {
				return new Value( new DocumentLink( ( (DocumentNamedDataSupport) data ).document ) );
			}
			throw new UnsupportedValueTypeException( "Entity has no document: " + value );
		}
		// Everything else is converted by type, e.g. an Integer 5 becomes a long value 5 and a
		// String stays a string value.
		return ValueUtils.fromObject( value );
	}

}
