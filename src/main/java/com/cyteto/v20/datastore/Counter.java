package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;

/**
 * Counts every document a query delivers and never stops the query early.
 */
public class Counter implements QueryIterator {

    private long counter = 0;


    @Override
    public boolean iterate( Document document, boolean useAccessControl ) {
        counter++;
        return true;
    }


    public long getCounter() {
        return counter;
    }

}
