package com.cyteto.v20.cache.data;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.util.Iterator;
import java.util.Set;

/**
 * Implementation for high performance, but low memory efficiency. Suitable
 * for rarely changing in memory documents.
 *
 */
public class FastDocumentData extends AbstractDocumentData {

    /**
     * Holds one value per template name, in the order of template.getNames(), so position i
     * belongs to the i-th name. It stays null until a full store (changedFields null) has run.
     */
    private Value[] data;

    public FastDocumentData( boolean exists ) {
        super( exists );
    }


    private Iterable<NamedValue> getValues( DocumentTemplate template ) {
        // Null when the document does not exist, so there is nothing to iterate.
        return exists ? new DocumentDataIterable( template ) : null;
    }


    /**
     * Iterable and iterator at once: iterator() returns this, so one instance can be walked only
     * once. It relies on data being laid out in the same name order it walks.
     */
    class DocumentDataIterable implements Iterable<NamedValue>, Iterator<NamedValue> {

        private Iterator<String> iterator;
        private int index = 0;

        public DocumentDataIterable( DocumentTemplate template ) {
            this.iterator = template.getNames();
        }

        @Override
        public Iterator<NamedValue> iterator() {
            return this;
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public NamedValue next() {
            String name = iterator.next();
            // Position advances with every name, matching the order in which storeValuesInCache
            // filled the array.
            return new NamedValue( name, data[ index++ ] );
        }

        @Override
        public void remove() {
        }

    }


    @Override
    protected void copyValuesToDocument( Document document ) {
        for ( NamedValue value : getValues( document.getTemplate() ) ) {
            document.set( value.getName(), createCopy( value.getValue() ) );
        }
    }

    /** Stores data and template information in cache. An existing document snapshot
     * is completely replaced.
     *
     * @param changedFields Values that have been changed since cache has been updated
     * last. Set to <code>null</code> to update all values (e.g. if document has been loaded).
     */
    @Override
    protected void storeValuesInCache( Document document, Set<String> changedFields ) {

        DocumentTemplate template = document.getTemplate();
        int index = 0;

        // Only a full update allocates a new array. A partial update writes into the existing one,
        // so a full store must have happened first.
        if ( changedFields == null ) {
            this.data = new Value[ template.size() ];
        }

        Iterator<String> i = template.getNames();
        while ( i.hasNext() ) {

            String name = i.next();

            Value value = null;
                // A field missing from the document is cached as an empty value of its template
                // type, so every position holds a value.
                if ( document.has( name ) ) {
                    value = document.get( name );
                }
                else {
                    value = new Value( template.getType( name ) );
                }


            if ( changedFields == null || changedFields.contains( name ) ) {
                this.data[ index ] = createCopy( value );
            }

            // Advances for every name, changed or not, so positions stay aligned with template
            // order.
            index++;

        }

    }

}
