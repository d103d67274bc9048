package com.cyteto.v20.document;

import com.cyteto.v20.datastore.DocumentSubscriber;
import com.cyteto.v20.util.VerySimplePublisher;

/**
 * A VerySimplePublisher that publishes the documents of a CollectionDocument to a DocumentSubscriber
 */
public class CollectionDocumentPublisher extends VerySimplePublisher< Document> {

   /**
    * All documents are delivered synchronously in the collection's iteration order before the
    * constructor returns.
    */
   public CollectionDocumentPublisher(DocumentSubscriber subscriber, CollectionDocument documents) {
      super(subscriber);
      for (Document d:documents) {
          subscriber.onNext(d);
      }
   }

}
