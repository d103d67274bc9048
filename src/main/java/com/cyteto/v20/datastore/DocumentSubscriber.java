package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.Subscriber;

/**
 * Receives the documents that a query or collection publishes, one after another.
 */
public interface DocumentSubscriber extends Subscriber<Document> {

}
