package com.cyteto.v20.access;

import com.cyteto.v20.access.model.CreateAccessRights;
import com.cyteto.v20.access.model.GeneralAccessRights;
import com.cyteto.v20.document.Document;

import java.text.ParseException;

/**
 * Access rights configured for one document type, read from an "AccessRightsConfig" document
 * linked in the access manager configuration. Its fields are "Datastore", "DocumentType",
 * "CreateAccessRights" (e.g. "5420") and "GeneralAccessRights" (e.g. "52"); empty rights fields
 * mean "not configured".
 */
public class AccessRightsConfig {

    private final String key;

    private final CreateAccessRights createAccessRights;

    private final GeneralAccessRights generalAccessRights;


    public AccessRightsConfig( Document document ) throws ParseException {

        key = document.stringValue( "Datastore" ) + "." + document.stringValue( "DocumentType" );

        String createRights = document.stringValue( "CreateAccessRights" );
        createAccessRights = createRights == null || createRights.trim().isEmpty() ? null : new CreateAccessRights( createRights );

        String generalRights = document.stringValue( "GeneralAccessRights" );
        generalAccessRights = generalRights == null || generalRights.trim().isEmpty() ? null : new GeneralAccessRights( generalRights );
    }


    /**
     * "datastore.type", e.g. "Default.Order".
     */
    public String getKey() {
        return key;
    }


    /**
     * May be <code>null</code>.
     */
    public CreateAccessRights getCreateAccessRights() {
        return createAccessRights;
    }


    /**
     * May be <code>null</code>.
     */
    public GeneralAccessRights getGeneralAccessRights() {
        return generalAccessRights;
    }

}
