/*
 * Keeps documents in a HashMap keyed by DocumentLink, so load, update, delete and the insert
 * duplicate check all build a link from the document and look it up. Insert stores a new Document
 * built from the argument, and query and load return new Document objects rather than the map's
 * entries. Update instead clones the caller's values into the stored entry. Nothing is written to
 * disk, and the per-client hooks do nothing.
 */
package com.cyteto.v20.datastore;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.LoadedDocument;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;
import com.cyteto.v20.datastore.views.CompoundSpecFactory;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.multiclient.Client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A datastore that is kept in main memory.
 */
public class MemoryDatastore extends AbstractDatastore {

    private static final long serialVersionUID = 1L;

    /**
     * Keys come from new DocumentLink(document), so finding an entry depends on DocumentLink
     * equality: a document is found only through a link equal to the one it was stored under.
     */
    private Map<DocumentLink, Document> data = new HashMap<DocumentLink, Document>();


    @Deprecated
    public MemoryDatastore( String name, Application application, DatastoreConfiguration config, DocumentPoolConfig documentPoolConfig ) {
        super( application, new DataViewServiceImpl( application, new CompoundSpecFactory( application ) ), config,
                documentPoolConfig, DatastoreEventManager.getInstance(), 
                createTranslator( application ), createLocalTime( application ) );
    }


    /**
     * Builds a SnapshotDatastoreConfiguration from the name instead of taking a configuration
     * object.
     */
    public MemoryDatastore( String name, Application application, DocumentPoolConfig documentPoolConfig ) {
        super( application, new DataViewServiceImpl( application, new CompoundSpecFactory( application ) ),
                new SnapshotDatastoreConfiguration( name ), documentPoolConfig, DatastoreEventManager.getInstance(),
                createTranslator( application ), createLocalTime( application ) );
    }


    /**
     * Same as above, but the caller supplies the event manager and translator instead of the
     * shared instances.
     */
    public MemoryDatastore( String name, Application application, DocumentPoolConfig documentPoolConfig,
                            DatastoreEventManager datastoreEventManager, Translator translator ) {
        super( application, new DataViewServiceImpl( application, new CompoundSpecFactory( application ) ),
                new SnapshotDatastoreConfiguration( name ),
                documentPoolConfig, datastoreEventManager, translator, createLocalTime( application ) );
    }


    public MemoryDatastore( Application application, DatastoreConfiguration config, DocumentPoolConfig documentPoolConfig ) {
        super( application, new DataViewServiceImpl( application, new CompoundSpecFactory( application ) ), config,
                documentPoolConfig, DatastoreEventManager.getInstance(), createTranslator( application ),
                createLocalTime( application ) );
    }


    @Override
    public CollectionDocument queryImpl( Query query, QueryIterator iterator ) {
        // Scans every stored document; there is no index, so cost grows with the number of
        // entries.
        Iterator<Document> i = data.values().iterator();
        while (i.hasNext()) {
            Document document = i.next();
            if (query.evaluateDocument( document )) {
                // Each match is handed to the iterator as a new Document marked Saved, not as the
                // map's entry.
                Document copy = new Document( document, true, false );
                copy.setChangeState( ChangeState.Saved );
                iterator.iterate( copy, query.getAccessControl() );
            }
        }

        // Only a CollectedQueryResult gathers the hits, so sorting and a returned collection exist
        // only in that case; for any other iterator the hits were only passed on and null is
        // returned. Sorting comes after the scan because HashMap iteration order is arbitrary.
        if (iterator instanceof CollectedQueryResult) {
            if (query.getSorting() != null) {
                ((CollectedQueryResult) iterator).sort( query.getSorting().getComparator( application ) );
            }
            return ((CollectedQueryResult) iterator).getData();
        } else {
            return null;
        }
    }


    @Override
    public void loadImpl( Document document ) throws DataNotFoundException {
        Document loadedDocument = data.get( new DocumentLink( document ) );
        if (loadedDocument == null) {
            throw new DataNotFoundException( document );
        }

        // The stored values are cloned into the caller's object, so the caller keeps its own
        // instance.
        document.cloneFrom( loadedDocument, true, false, false );
        document.setChangeState( ChangeState.Saved );
    }

    @Override
    public LoadedDocument loadImpl( String clientId, DocumentLink documentLink ) throws DataNotFoundException, AccessException {
        Document loadedDocument = data.get( documentLink );
        if (loadedDocument == null) {
            throw new DataNotFoundException( documentLink );
        }

        // Returns a new Document built from the stored entry, marked Saved.
        Document document = new Document( loadedDocument, true, false );

        document.setChangeState( ChangeState.Saved );

        return new LoadedDocument( document );
    }


    @Override
    public boolean insertImpl( Document document ) throws DuplicateKeyException, DatastoreException {
        DocumentLink link = new DocumentLink( document );
        // Inserting a document whose link equals an existing key throws DuplicateKeyException, and
        // the map is left unchanged.
        if (data.get( link ) != null) {
            throw new DuplicateKeyException( document );
        }
        // Logs only at debug level 2 or higher.
        if (application.debug() >= 2) {
            application.log( "INSERT " + document.debug() );
        }
        // Stores a new Document built from the argument, then marks the caller's document Saved.
        data.put( link, new Document( document, true, false ) );
        document.setChangeState( ChangeState.Saved );
        return true;
    }


    @Override
    public boolean updateImpl( Document document, Set<String> updateHints ) throws DataNotFoundException, DatastoreException {
        Document loadedDocument = data.get( new DocumentLink( document ) );
        if (loadedDocument == null) {
            throw new DataNotFoundException( document );
        }
        if (application.debug() >= 2) {
            application.log( "UPDATE " + document.debug() );
        }
        // Overwrites the stored entry in place with the caller's values; the map key stays the
        // same.
        loadedDocument.cloneFrom( document, true, false, false );
        document.setChangeState( ChangeState.Saved );
        return true;
    }


    @Override
    public void deleteImpl( Document document, String archiveName ) throws DataNotFoundException, DatastoreException {
        DocumentLink link = new DocumentLink( document );
        // The existence check makes a missing document raise DataNotFoundException instead of
        // being ignored by remove; archiveName is not used here.
        if (data.get( link ) == null) {
            throw new DataNotFoundException( document );
        }
        if (application.debug() >= 2) {
            application.log( "DELETE " + document.debug() );
        }
        data.remove( link );
    }


    /**
     * Remove all documents from this datastore.
     */
    public void clear() {
        data.clear();
    }


    @Override
    public void checkStructureImpl( boolean addNewFields ) {
    }


    @Override
    public boolean isInitializedForClient( Client client, boolean forLogin ) {
        // Returns true because the map holds no per-client data; initialize and deleteClientData
        // below are empty for the same reason.
        return true;
    }


    @Override
    public void initialize( Client client, Client template, MemoryLog log ) {
    }


    @Override
    public void deleteClientData( Client client ) {
    }


    @Override
    public Datastore newInstance() {
        // The new instance starts with an empty map; documents stored here are not carried over.
        return new MemoryDatastore( application, getConfig(), getDocumentPoolConfig() );
    }

}
