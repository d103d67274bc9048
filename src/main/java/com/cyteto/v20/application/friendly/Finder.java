package com.cyteto.v20.application.friendly;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.template.DocumentTemplate;

/**
 * Finder is a query wrapper for shortened code.
 */
public abstract class Finder {

    /**
     * Counts the number of elements that will be found.
     * 
     * @param application application
     * @return number of documents found by query
     */
    public int count( Application application ) {
        // Runs the full query and counts the resulting collection, so it costs as much as load().
        return execute( application ).getDocumentCount();
    }

    /**
     * Executes this query.
     * 
     * @param application application
     * @return resulting cdl
     * @throws BsmRuntimeException exceptions
     */
    public CollectionDocument load( Application application )
        throws BsmRuntimeException {
        // Same as execute(); exists as the public entry point, since execute is package-private.
        return execute( application );
    }

    /**
     * @param application application
     * @throws BsmRuntimeException exceptions
     * @return result document
     */
    abstract CollectionDocument execute( Application application )
        throws BsmRuntimeException;

    /**
     * Executes this query and feeds the callback iterate() method.
     * 
     * @param application application
     * @param queryIterator iterator instance to use
     * @throws BsmRuntimeException exceptions
     */
    abstract void execute( Application application,
        QueryIterator queryIterator ) throws BsmRuntimeException;

    /**
     * @param application application
     */
    public void show( Application application ) {
        // Query errors are shown in a message box instead of being thrown.
        try {
            application.show( execute( application ) );
        }
        catch (BsmException ex) {
            application.show( ex );
        }
    }

    /**
     * @return object for creating a report
     */
    public Reportable report() {
        // The report starts with no columns; columns are added later on the returned Reportable.
        return new Reportable( this );
    }

    /**
     * Iterates over every document in the result and performs the actions in
     * the callback method of the iterator.
     * 
     * @param application application
     * @param queryIterator iterator instance to use
     */
    public void iterate( Application application,
        QueryIterator queryIterator ) {
        // Results are handed to the iterator's callback instead of being collected into one
        // document.
        execute( application, queryIterator );
    }

    /**
     * If this finder finds documents, the template of these documents is
     * returned. If various document types are found, it is undefined which
     * template is returned. This method should only be used, if the finder is
     * limited to a single document type.
     * 
     * @param application application
     * @return template of found documents
     */
    public abstract DocumentTemplate getTemplate( Application application );
}
