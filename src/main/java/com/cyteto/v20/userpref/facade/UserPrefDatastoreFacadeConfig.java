package com.cyteto.v20.userpref.facade;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.datastore.DatastoreType;
import com.cyteto.v20.datastore.impl.SnapshotDatastoreConfiguration;

/**
 * This configuration is used for the datastore "UserPrefFacade", whose
 * documents are kept as user preferences of the current user.
 *
 */
public class UserPrefDatastoreFacadeConfig extends SnapshotDatastoreConfiguration implements ApplicationComponent {

    private static final long serialVersionUID = 1L;

    public static final String NAME = "UserPrefFacade";

    public UserPrefDatastoreFacadeConfig(){
        super();
        // A generic datastore: DatastoreFactory creates the class named here.
        setType( DatastoreType.GENERIC );
        setClassname( UserPrefDatastoreFacade.class.getName() );
        setName( NAME );
        setTemplateDirectory( "config/templates/userpreffacade" );
        // The preferences have their own cache; documents are not pooled a second time.
        setUseCache( false );
        setInitClient( false );
    }

}
