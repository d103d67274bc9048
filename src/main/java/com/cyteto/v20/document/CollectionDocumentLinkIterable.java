package com.cyteto.v20.document;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the entries of a collection document as document links. Entries that are no links
 * come back as null, as from CollectionDocument.getDocumentLink.
 */
public class CollectionDocumentLinkIterable implements Iterable<DocumentLink> {

    private final CollectionDocument collectionDocument;

    public CollectionDocumentLinkIterable( CollectionDocument collectionDocument ) {
        this.collectionDocument = collectionDocument;
    }

    @Override
    public Iterator<DocumentLink> iterator() {
        return new Iterator<DocumentLink>() {

            private int index = 0;

            @Override
            public boolean hasNext() {
                return index < collectionDocument.getDocumentCount();
            }

            @Override
            public DocumentLink next() {
                if ( !hasNext() ) {
                    throw new NoSuchElementException();
                }
                return collectionDocument.getDocumentLink( index++ );
            }
        };
    }

}
