package com.cyteto.v20.datastore;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.DocumentPoolConfig;
import com.cyteto.v20.datastore.event.DatastoreEventManager;
import com.cyteto.v20.datastore.views.CompoundSpecFactory;
import com.cyteto.v20.datastore.views.DataViewService;
import com.cyteto.v20.datastore.views.DataViewServiceImpl;
import com.cyteto.v20.document.Document;

/**
 * Abstract Datastore implementation.
 */
public abstract class GenericDatastore extends AbstractDatastore {

    private static final long serialVersionUID = 1L;


    /**
     * Create a new Datastore.
     *
     * @param name The name of the datastore.
     * @param application The Application object.
     */
    public GenericDatastore( String name, Application application, DataViewService dataViewService,
                             DatastoreConfiguration config, DocumentPoolConfig documentPoolConfig ) {
        // The name argument is not passed on; the caller supplies its own DataViewService.
        super( application, dataViewService, config, documentPoolConfig,
                DatastoreEventManager.getInstance(), createTranslator( application ),
                createLocalTime( application ) );
    }


    /**
     * Create a new Datastore.
     *
     * @param application The Application object.
     */
    public GenericDatastore( Application application, DatastoreConfiguration config,
                             DocumentPoolConfig documentPoolConfig ) {
        // Uses the default DataViewServiceImpl backed by a CompoundSpecFactory for this
        // application.
        super( application, new DataViewServiceImpl( application, new CompoundSpecFactory( application ) ), config, documentPoolConfig,
                DatastoreEventManager.getInstance(), createTranslator( application ), createLocalTime( application ) );
    }


    /**
     * Set the definition document for this Datastore.
     *
     * @param def The definition document.
     */
    @Deprecated
    public abstract void setDefinition( Document def );
}
