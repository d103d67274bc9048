/*
 * Configures the XML datastore that ClientsDatastore extends: cached, with structure checks,
 * history, archive and per-client storage under config/clients.
 */
package com.cyteto.v20.application.config;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

public class ClientsDatastoreConfiguration
    extends SnapshotDatastoreConfiguration {

    private static final long serialVersionUID = 1L;

    public ClientsDatastoreConfiguration() {
        // Must match ClientsDatastore.DATASTORE_NAME, the key ClientsDatastore passes to
        // DatastoreConfigs.get.
        setName( "Clients" );
        setPath( "config/clients" );
        setTemplateDirectory( "config/templates/clients" );
        setUseCache( true );
        setType( DatastoreType.XML );
        setSupportCheckStructure( true );
        // Needed for ClientsDatastore, which loads and saves per client id, with "0" as the base
        // client.
        setMultiClientDatastore( true );
        setDocumentActions( "com.cyteto.v20.application.actions" );
        setSupportHistory( true );
        setSupportArchive( true );
    }
}
