/*
 * Configures the SQL datastore named UserPref that holds preference rows. Its templates are read
 * from config/templates/userpref, and the short pref prefix is applied to tables, columns and
 * system names.
 */
package com.cyteto.v20.userpref.impl;

import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

/**
 * This configuration is used for the datastore that is
 * used to store user preferences.
 * 
 *
 */

public class PreferenceDatastoreConfiguration extends SnapshotDatastoreConfiguration {
    
    private static final long serialVersionUID = 1L;

    private static final String SQL_PREFIX = "pref";

    private static final String MULIT_CLIENT_TABLE_PREFIX = "pf";

    private static final String MULIT_CLIENT_COLLECTIONS_PREFIX = "pfxref";
    
    public PreferenceDatastoreConfiguration(){
        super();
        setType( DatastoreType.SQL );
        
        // This name must match PreferenceTemplates.DATASTORE_NAME, because PreferenceDocument
        // looks up templates by the datastore's name.
        setName( "UserPref" );
        setJDBC( "Default" );
        setTemplateDirectory( "config/templates/userpref" );

        String sqlPrefix = SQL_PREFIX;
        setTablePrefix( sqlPrefix );
        setColumnPrefix( sqlPrefix );
        setSystemPrefix( sqlPrefix );

        // Multi-client setups use their own prefixes: pf for tables and pfxref for system names.
        setMultiClientTablePrefix( MULIT_CLIENT_TABLE_PREFIX );
        setMultiClientSystemPrefix( MULIT_CLIENT_COLLECTIONS_PREFIX );

        setFullFeatured( true );
        setUseCache( true );
        setSupportCheckStructure( true );
        setInitClient( false );
    }


}
