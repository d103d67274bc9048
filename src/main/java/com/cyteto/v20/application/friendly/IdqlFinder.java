package com.cyteto.v20.application.friendly;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.parser.query.ParseException;

/**
 * Finder, which uses an IDQL statement (e.g. "all Employee where id >= 'M'") to
 * find the documents.
 */
public class IdqlFinder
    extends Finder {

    /**
     * Parsed again on every execute and getTemplate call; it is never cached.
     */
    private final String idql;
    private final boolean localized;

    /**
     * @param idql IDQL statement
     */
    public IdqlFinder( String idql ) {
        // Not localized by default, so field names are read as written in the statement.
        this( idql,
            false );
    }

    /**
     * @param idql IDQL statement
     * @param localized if true, the idql statement has been localized, so field
     *        names are translated to their counterparts in the program language
     */
    public IdqlFinder( String idql,
        boolean localized ) {
        this.idql = idql;
        this.localized = localized;
    }

    /**
     * @return finder on a query, which has been translated to its core language
     */
    public IdqlFinder translate() {
        // Returns a new finder with the same statement and localized = true; this finder stays
        // unchanged.
        return new IdqlFinder( idql,
            true );
    }

    @Override
    public CollectionDocument execute( Application application )
        throws BsmRuntimeException {
        // A parse failure is wrapped in BsmRuntimeException, so callers do not have to catch a
        // checked exception.
        try {
            Query query = getQuery( application );
            return application.perform( query );
        }
        catch (ParseException ex) {
            throw new BsmRuntimeException( ex );
        }
    }

    @Override
    void execute( Application application,
        QueryIterator queryIterator )
            throws BsmRuntimeException {
        try {
            Query query = getQuery( application );
            application.perform(
                query,
                queryIterator );
        }
        catch (ParseException ex) {
            throw new BsmRuntimeException( ex );
        }
    }

    @Override
    public DocumentTemplate getTemplate( Application application ) {
        try {
            Query query = getQuery( application );
            // A statement that names no datastore falls back to "Default", the same default that
            // SimpleFinder and DocumentLoader use.
            String datastore = query.getDatastore();
            return application.getTemplate(
                datastore == null ? "Default" : datastore,
                query.getDocumentType() );
        }
        catch (ParseException ex) {
            throw new BsmRuntimeException( ex );
        }
    }

    private Query getQuery( Application application )
        throws ParseException {
        // The localized flag decides whether field names are translated while the statement is
        // parsed.
        return QueryManager.parse(
            idql,
            application,
            localized );
    }
}
