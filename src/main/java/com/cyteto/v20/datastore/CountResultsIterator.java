package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;

/**
 * Counts the documents of a query without keeping them. With a limit, the query is asked to stop
 * once the limit is reached.
 */
public class CountResultsIterator implements QueryIterator {

    /**
     * -1 means no limit.
     */
    private int limit;

    private int count = 0;


    public CountResultsIterator() {
        this( -1 );
    }


    public CountResultsIterator( int limit ) {
        this.limit = limit;
    }


    /**
     * Documents are counted whatever useAccessControl says.
     */
    @Override
    public boolean iterate( Document document, boolean useAccessControl ) {
        count++;
        return limit < 0 || count < limit;
    }


    public int getCount() {
        return count;
    }

}
