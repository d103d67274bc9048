package com.cyteto.v20.document;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the documents of a collection document, in the order of its entries. The documents
 * are fetched by getDocument(index) when they are reached, so entries that cannot be resolved give
 * null.
 */
public class CollectionDocumentIterator implements Iterator<Document> {

    private final CollectionDocument collection;

    private int index = 0;


    public CollectionDocumentIterator( CollectionDocument collection ) {
        this.collection = collection;
    }


    @Override
    public boolean hasNext() {
        return index < collection.getDocumentCount();
    }


    @Override
    public Document next() {
        if ( ! hasNext() ) {
            throw new NoSuchElementException();
        }
        return collection.getDocument( index++ );
    }


}
