/*
 * Datastore error for a document that has no datastore, built either with a default localized
 * message or with a given one. The deprecated constructors take a Document but do not use it,
 * behaving like the matching newer constructors.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

public class NoDatastoreException extends DatastoreException {

    private static final long serialVersionUID = 1L;


    public NoDatastoreException () {
        super (new LocalizedString ("Error", "Document has no datastore"));
    }


    public NoDatastoreException (LocalizedString message) {
        super (message);
    }


    /**
     * @deprecated Use {@link #NoDatastoreException()}
     */
    @Deprecated
    public NoDatastoreException (Document document) {
        super (new LocalizedString ("Error", "Document has no datastore"));
    }


    /**
     * @deprecated Use {@link #NoDatastoreException(LocalizedString)}
     */
    @Deprecated
    public NoDatastoreException (Document document, LocalizedString message) {
        super (message);
    }

}
