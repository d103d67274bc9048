/*
 * Configures the XML snapshot datastore that holds block definitions. The constructor sets the
 * type, name, path, caching and structure-check flags, so a new instance needs no further setters.
 */
package com.cyteto.v20.format.block;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

/**
 * XML datastore holding the block definitions (document type "Block") of report headers and
 * footers.
 */
public class BlocksDatastoreConfiguration extends SnapshotDatastoreConfiguration implements ServerComponent {

    private static final long serialVersionUID = 1L;


    public BlocksDatastoreConfiguration() {
        setType( DatastoreType.XML );
        // The name comes from the BlockTemplates constant rather than a literal.
        setName( BlockTemplates.DATASTORE_NAME );
        setPath( "data/blocks" );
        setUseCache( true );
        setSupportCheckStructure( true );
        setMultiClientDatastore( false );
    }

}
