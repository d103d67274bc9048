package com.cyteto.v20.access;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

import java.util.Set;

/**
 * Small access checks shared by datastores and views.
 */
public class AccessUtils {

    /**
     * Whether the user of the document's application has at least the given access level to the
     * document, e.g. 1 ("Existence") to list it or 2 ("Read") to open it.
     */
    public static boolean hasAtLeast( AccessManager accessManager, Document document, byte level ) {
        return accessManager.getAccess( document ) >= level;
    }


    /**
     * Whether the user of the application may create documents of the given type. The types a
     * user may create are the "CreatableDocuments" of his groups, named either by the type alone
     * or as "datastore.type". Without access control everything is creatable; without a user
     * nothing is.
     */
    public static boolean isCreatable( Application application, String datastoreName, String documentType ) {

        if( !application.accessControl() ) {
            return true;
        }

        User user = application.getUser();
        AccessManager accessManager = application.getAccessManager();
        if( user == null || accessManager == null || documentType == null ) {
            return false;
        }

        Set<String> creatable = user.getCreatableDocuments( accessManager );
        return creatable.contains( documentType )
                || datastoreName != null && creatable.contains( datastoreName + "." + documentType );
    }

}
