/*
 * Pushes query results to a subscriber: start runs the query through the application with this
 * object as iterator, iterate forwards each document to onNext and returns true, and onComplete is
 * signalled once perform returns.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.VerySimplePublisher;

public class QueryDocumentPublisher extends VerySimplePublisher<Document> implements QueryIterator {

    private final Query query;


    public QueryDocumentPublisher (Query query, DocumentSubscriber subscriber) {
        super (subscriber);
        this.query = query;
    }


    public void start (Application application ) {
        application.perform (query, this);
        subscriber.onComplete ();
    }


    @Override
    public boolean iterate (Document document, boolean useAccessControl) {
        subscriber.onNext (document);
        return true;
    }

}
