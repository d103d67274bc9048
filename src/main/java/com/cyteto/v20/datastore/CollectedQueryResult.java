package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Collects every readable document of a query in a CollectionDocument, which datastores return
 * as the query result.
 */
public class CollectedQueryResult extends QueryResultIterator {

    private CollectionDocument data;

    /**
     * Links of the documents collected so far; only kept when the lookup cache is used.
     */
    private Set<DocumentLink> collected;


    /**
     * @param softReferences if true, the result links its documents with soft references
     * @param useLookupCache if true, a document delivered more than once is collected only once
     */
    public CollectedQueryResult( Application application, Query query, boolean softReferences, boolean useLookupCache ) {
        super( application, query );
        data = new CollectionDocument( application, query.toString(), softReferences );
        if ( useLookupCache ) {
            collected = new HashSet<DocumentLink>();
        }
    }


    @Override
    public boolean iterateImpl( Document document ) {
        if ( collected == null || collected.add( new DocumentLink( document ) ) ) {
            data.addDocument( document );
        }
        return true;
    }


    public CollectionDocument getData() {
        return data;
    }


    public void sort( Comparator<Value> comparator ) {
        data.sort( comparator );
    }

}
