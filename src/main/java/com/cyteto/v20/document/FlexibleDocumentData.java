/*
 * Stores a document's fields as an ordered list of entries, each with a name, a value, key and
 * persistence flags and its own properties, plus document-level properties and access rights. Name
 * lookups go through a lazily built name-to-position map and key positions through a lazily built
 * list; add, remove and move clear both so they are rebuilt on next use. Field and document
 * properties not set here fall back to the linked template. A copy is made by the constructor
 * taking another DocumentData, which rebuilds each entry as a FlexibleEntry from the new entry and
 * the same-named old one.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.document.data.DocumentEntry;
import com.cyteto.v20.document.data.FlexibleEntry;
import com.cyteto.v20.document.properties.FieldProperties;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.StringList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FlexibleDocumentData extends DocumentData {

	private static final long serialVersionUID = 1L;

	/**
	 * Order matters: the positions used by the index-based methods are positions in this list.
	 */
	private List<DocumentEntry> entries;

	private Map<String, Value> properties;

	/**
	 * Cache of the positions of key entries; null until getKeyIndexes rebuilds it.
	 */
	private List<Integer> keyIndexes;

	/**
	 * Cache from field name to position; null until getIndexes rebuilds it.
	 */
	private Map<String, Integer> indexes;

	private GeneralAccessRights generalAccessRights;

	private CreateAccessRights createAccessRights;

	private boolean useAccessRights;

	public FlexibleDocumentData( boolean useAccessRights,
	        			IndividualAccessRights accessRights,
	        			GeneralAccessRights generalAccessRights, CreateAccessRights createAccessRights,
	        			String clientId ) {

	    super( accessRights, clientId );

	    // Both caches stay null here and are built on the first lookup.
	    entries = new ArrayList<>( );
        properties = new HashMap<>( );

        this.useAccessRights = useAccessRights;
        this.generalAccessRights = generalAccessRights;
        this.createAccessRights = createAccessRights;
	}

	public FlexibleDocumentData( DocumentData newData,
			byte copyMode ) throws EarlyLoadException {
	    this( newData, copyMode, null, true );
	}

	/**
	 * @param oldData Only necessary, if use original values and overwrite not changed values is set. (In this case the new values must be compared with the old ones)
	 */
	public FlexibleDocumentData( DocumentData newData, byte copyMode,
			DocumentData oldData, boolean overwriteChangedValues )
					throws EarlyLoadException {

		 this( newData.getUseAccessRights( ), newData.getAccessRights( ), newData.getGeneralAccessRights( ), newData.getCreateAccessRights( ), newData.getClientId( ) );
		 this.template = newData.getTemplate( );

		 // Copying the map keeps later property changes on this copy apart from the source. If the
		 // source is a FlexibleDocumentData with a template, its getProperties already merges in
		 // the template properties, so they become this copy's own. A null map leaves the empty
		 // map set by the other constructor.
		 Map<String, Value> originalProperties = newData.getProperties( );
		 if ( originalProperties != null ) {
			 properties = new HashMap<String, Value>( originalProperties );
		 }

		 int index = 0;
		 indexes = new HashMap<String, Integer>( );
		 Iterator<DocumentEntry> i = newData.getEntries( );
		 while ( i.hasNext( ) ) {
			 DocumentEntry newEntry = i.next( );
			 DocumentEntry oldEntry = null;
			 String field = newEntry.getName( );
			 // The old entry is matched by name, not by position, so reordered fields still pair
			 // up; without oldData each entry is copied from the new one alone.
			 if ( oldData != null && oldData.has( field ) ) {
			 	oldEntry = oldData.getEntry( field );
			 }
			 DocumentEntry createdEntry = new FlexibleEntry( newEntry, oldEntry, copyMode, overwriteChangedValues );
			 entries.add( createdEntry );
			 // Filling the name cache here saves a rebuild, and it matches getIndexes because both
			 // number the entries in list order.
			 indexes.put(createdEntry.getName(), index );
			 index++;
		 }
	}

	@Override
	public int size( ) {
		return entries.size( );
	}

	@Override
	public boolean has( String field ) {
		return find( field, false ) != -1;
	}

	/**
	 * Returns the position from the name cache, or -1. With exceptionIfNotFound a missing field
	 * throws instead, naming it as type.field when a template is linked, e.g. Order.Total.
	 */
	private int find( String field, boolean exceptionIfNotFound ) {
		Integer index = getIndexes( ).get(field);
		if ( index == null && exceptionIfNotFound ) {
			String where = null;
			if ( template == null ) {
				where = field;
			}
			else {
				where = template.getType( ) + "." + field;
			}
			throw new BsmRuntimeException( Phrase.notFound( Loc.name( field ).append( " (" + where + ")" ) ) );
		}
		return index == null ? -1 : index.intValue();
	}

	@Override
	public boolean has(int index) {
		if(index<entries.size())
			return true;
		return false;
	}

	@Override
	public Value getI( int index ) throws EarlyLoadException {
		DocumentEntry entry = entries.get( index );
		return entry.value( );
	}

	@Override
	public Value getS( String field ) throws EarlyLoadException {
		// Unlike the String-based property and type methods, a missing field gives null here
		// rather than an exception.
		int index = find( field, false );
		if ( index != -1 ) {
			DocumentEntry entry = entries.get( index );
			return entry.value( );
		}
		return null;
	}

	@Override
	public String getName( int index ) {
		return entries.get( index ).getName( );
	}

	@Override
	public int getIndex(String name) {
		return find( name, false );
	}

	@Override
	public Value getProperty( String property ) {
		// Document-level values take precedence; the template is asked only when this map has no
		// entry.
		Value result = properties.get( property );
		if ( result == null && template != null ) {
			result = template.getProperty( property );
		}
		return result;
	}

	@Override
	public void setProperty( String property, Value value ) {
		properties.put( property, value );
	}

	@Override
	public void removeProperty( String property ) {
		properties.remove( property );
	}

	@Override
	public Map<String, Value> getProperties( ) {
		//TODO: Assure, that the template property map does not change!
		Map<String, Value> result = properties;
		// Without a template the live map is returned, so changes the caller makes reach this
		// document. With a template, a merged copy is built in which template values overwrite
		// document values for keys they share.
		if ( template != null && template.getProperties( ) != null ) {
			result = new HashMap<>( properties );
			result.putAll( template.getProperties( ) );
		}
		return result;
	}

	@Override
	public void setProperties( Map<String, Value> properties ) {
		this.properties = properties;
	}

	@Override
	public Value getProperty( int index, String property ) {
		Value result = null;
		DocumentEntry entry = null;
		// An index at or past the end returns null instead of throwing.
		if ( entries.size( ) > index ) {
			entry = entries.get( index );
			result = entry.getProperty( property );
			// The template is consulted only for fields it defines, and only when the entry itself
			// has no value for the property.
			if ( result == null && template != null && template.hasValue( entry.getName( ) ) ) {
				result = template.getField( entry.getName( ) ).getProperty( property );
			}
		}
		return result;
	}

	@Override
	public Value getProperty( String field, String property ) {
		Value result = null;
		// find with true throws for an unknown field, so entries.get is never called with -1.
		DocumentEntry entry =  entries.get( find( field, true ) );
		result = entry.getProperty( property );
		if ( result == null && template != null && template.hasValue( field ) ) {
			result = template.getField( field ).getProperty( property );
		}
		return result;
	}

	@Override
	public void setIProperty(int index, String property, Value value) {
		DocumentEntry entry = entries.get( index );
		entry.setProperty( property, value );
	}

	@Override
	public void setSProperty(String field, String property, Value value) {
		DocumentEntry entry = entries.get( find( field, true ) );
		entry.setProperty( property, value );
	}

	@Override
	public void removeProperty(int index, String property) {
		DocumentEntry entry = entries.get( index );
		entry.removeProperty( property );
	}

	@Override
	public void removeProperty(String field, String property) {
		DocumentEntry entry = entries.get( find( field, true ) );
		entry.removeProperty( property );
	}

	@Override
	public Map<String, Value> getSProperties( String field ) {
		DocumentEntry entry = entries.get( find( field, true ) );
		return entry.properties( );
	}

	@Override
	public Map<String, Value> getIProperties( int index ) {
		DocumentEntry entry = entries.get( index );
		return entry.properties( );
	}

	@Override
	public DocumentTemplate getTemplate() {
		return template;
	}

	@Override
	public void setTemplate(DocumentTemplate template) {
		this.template = template;
	}

	@Override
	public void unlink( ) {
		template = null;
	}

	@Override
	public void link( DocumentTemplate template ) {
		this.template = template;
	}

	@Override
	public boolean isIKey(int index) {
		DocumentEntry entry = entries.get( index );
		return entry.isKey( );
	}

	@Override
	public boolean isSKey( String field ) {
		DocumentEntry entry = entries.get( find( field, true ) );
		return entry.isKey( );
	}

	@Override
	public boolean isPersistent(int index) {
		DocumentEntry entry = entries.get( index );
		return entry.isPersistent( );
	}

	@Override
	public byte getIType(int index) {
		DocumentEntry entry = entries.get( index );
		return entry.value( ).getType( );
	}

	@Override
	public byte getSType(String field) {
		DocumentEntry entry = entries.get( find( field, true ) );
		return entry.value( ).getType( );
	}

	@Override
	public void add(String name, Value value, boolean isKey, boolean isPersistent) {
		// The entry is appended at the end; dirty is still needed because the new name and a
		// possible key are missing from the caches.
		FlexibleEntry entry = new FlexibleEntry( name, isKey, isPersistent, value, null );
		entries.add( entry );
	    dirty( );
	}

	/**
	 * Must follow any change to the entries list, or find and getKeyIndexes would work on stale
	 * positions.
	 */
	private void dirty( ) {
		keyIndexes = null;
		indexes = null;
	}

	@Override
	public void remove(int index) {
		entries.remove( index );
		 dirty( );
	}

	public void remove(String field) {
		entries.remove( find( field, true ) );
	    dirty( );
	}

	@Override
	public void move(String field, String target) {
		// Without a target the field moves to the front (slot 0); with a target, targetIndex
		// becomes the slot just after it, and both names must exist.
		int index = find( field, false );
		int targetIndex = 0;
		if ( target != null ) {
			targetIndex = find( target, false );
			if (index == -1) {
				throw new RuntimeException( "Cannot move '" + field + "' to '" + target + "', reason: Field '" + field + "' does not exists.");
			}
			if (targetIndex == -1) {
				throw new RuntimeException( "Cannot move '" + field + "' to '" + target + "', reason: Field '" + target + "' does not exists.");
			}
	    	targetIndex++;
	    }

	    if ( targetIndex > entries.size( ) ) {
	    	entries.add(entries.remove( index ) );
	    }
	    else {
	    	CollectionUtils.moveBefore( entries, index, targetIndex );
	    }

	    dirty( );
	}

	@Override
	public DocumentData duplicate( byte copyMode, DocumentData originalData, boolean overwriteChangedValues )
			throws EarlyLoadException {
		// Copies through the copying constructor, with this as the new data and originalData as
		// the old.
		return new FlexibleDocumentData( this, copyMode, originalData, overwriteChangedValues );
	}

	@Override
	public void expand( DocumentData loadedData ) {
		throw new NullPointerException( "Assertion failed: expand is not implemented in FlexibleDocumentData" );
	}

	@Override
	public boolean isEarlyLoad( ) {
		return false;
	}

	@Override
	public boolean isEarlyLoad( int index ) {
		return false;
	}

	@Override
	public List<Integer> getKeyIndexes( ) {
	    // Rebuilt by scanning all entries after any change, e.g. keys at positions 0 and 2 of
	    // three entries give [0, 2].
	    if ( keyIndexes == null ) {
    		ArrayList<Integer> keyIndexesLocal = new ArrayList<Integer>( );
    		for ( int i = 0; i < entries.size( ); i++ ) {
    			if ( entries.get( i ).isKey( ) ) {
    				keyIndexesLocal.add( i );
    			}
    		}
	    	keyIndexes = keyIndexesLocal;
	    }
	    return keyIndexes;
	}

	public Map<String, Integer> getIndexes( ) {
		// A later entry with the same name overwrites an earlier one, so lookups resolve to the
		// last position.
		if ( indexes == null ) {
			HashMap<String, Integer> indexesLocal = new HashMap<String, Integer>( );
			for ( int i = 0; i < entries.size( ); i++ ) {
				indexesLocal.put(entries.get( i ).getName( ), i );
			}
	    	indexes = indexesLocal;
	    }
	    return indexes;
	}

	@Override
	public FieldProperties getFieldProperties( int index ) {
		// Each entry serves as its own FieldProperties.
		return entries.get( index );
	};

	@Override
	public GeneralAccessRights getGeneralAccessRights( ) {
		// Taken from the template the first time it is needed and then kept, so later template
		// changes or relinking do not affect it.
		if ( generalAccessRights == null && template != null ) {
			generalAccessRights = template.getGeneralAccessRights( );
		}
		return generalAccessRights;
	}

	public void setGeneralAccessRights( GeneralAccessRights generalAccessRights ) {
		this.generalAccessRights = generalAccessRights;
	}

	@Override
	public CreateAccessRights getCreateAccessRights( ) {
		return createAccessRights;
	}
	
	public void setCreateAccessRights( CreateAccessRights createAccessRights ) {
		this.createAccessRights = createAccessRights;
	}

	@Override
	public boolean getUseAccessRights( ) {
		return useAccessRights;
	}
	
	
	public void setUseAccessRights( boolean useAccessRights ) {
		this.useAccessRights = useAccessRights;
	}
	
	
    @Override
    public String toString( ) {
        // Builds a multi-line text: the header fields first, then one entry per line.
        StringList result = new StringList( "\n" );
        result.add( "FlexibleDocumentData" );
        result.add( "  Template: " + template );
        result.add( "  UseAccessRights: " + useAccessRights );
        result.add( "  CreateAccessRights: " + createAccessRights );
        result.add( "  GeneralAccessRights: " + generalAccessRights );
        result.add( "  Properties: " + properties );
        result.add( "  Entries: " + new StringList( entries, "\n" ) );
        return result.toString( );
    }

    private class FieldNamesIterator implements Iterator<String> {

        Iterator<DocumentEntry> iterator;

        public FieldNamesIterator( List<DocumentEntry> entries ) {
            iterator = entries.iterator( );
        }

        @Override
        public boolean hasNext( ) {
            return iterator.hasNext( );
        }

        @Override
        public String next( ) {
            return iterator.next( ).getName( );
        }

        /**
         * Removal is refused so that callers cannot change the entries list without going through
         * dirty() and leave the caches stale.
         */
        @Override
        public void remove( ) {
            throw new UnsupportedOperationException( );
        }

    }





    private class FieldIterator implements Iterator<DocumentEntry> {

        Iterator<DocumentEntry> iterator;

        public FieldIterator( List<DocumentEntry> entries ) {
            iterator = entries.iterator( );
        }

        @Override
        public boolean hasNext( ) {
            return iterator.hasNext( );
        }

        @Override
        public DocumentEntry next( ) {
            return iterator.next( );
        }

        @Override
        public void remove( ) {
            // Removal is refused for the same reason as in FieldNamesIterator: the caches would go
            // stale.
            throw new UnsupportedOperationException( );
        }

    }

	@Override
	public Iterator<String> getNames( ) {
		return new FieldNamesIterator( entries );
	}





	@Override
	public Iterator<DocumentEntry> getEntries( ) {
		return new FieldIterator( entries );
	}





	@Override
	public DocumentEntry getEntry( String name ) {
		// Returns null for an unknown name rather than throwing.
		int index = find( name, false );
		if ( index == -1 ) {
			return null;
		}
		return entries.get( index );
	}

}
