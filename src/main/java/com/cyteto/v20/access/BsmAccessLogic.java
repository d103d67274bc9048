package com.cyteto.v20.access;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Access decisions that are not about the rights of a single document: administrative
 * datastores, back link fields, creation through link fields and group membership.
 */
public class BsmAccessLogic {

    /**
     * Datastores holding users, groups and the system configuration. Only users with
     * administrative access see their documents.
     */
    private static final Set<String> ADMIN_DATASTORES = new HashSet<>( Arrays.asList( "Rights", "Config", "Tuning" ) );

    /**
     * Groups that stand for all users of a client rather than for a chosen set of them.
     */
    private static final Set<String> GENERIC_USER_GROUPS = new HashSet<>( Arrays.asList( "Everyone", "AllUsers", "Users" ) );


    /**
     * Whether the user of the application may see documents of the datastore. Only the
     * administrative datastores need administrative access (or the superuser); without access
     * control every datastore passes.
     */
    public static boolean checkAdminAccess( Application application, String datastoreName ) {

        if( datastoreName == null || !ADMIN_DATASTORES.contains( datastoreName ) || !application.accessControl() ) {
            return true;
        }

        User user = application.getUser();
        return user != null && ( user.getAdministrativeAccess() || user.isSuperuser() );
    }


    /**
     * A field with a "BackLink" property is changed from the other side whenever a linked
     * document adds or removes its link. Such changes are allowed to users who may read the
     * document, as long as the field is not switched off by its "Enabled" property or condition.
     */
    public static boolean fieldIsEnabledForBackLinkChanges( Document document, String field ) {

        if( !document.has( field ) ) {
            return false;
        }

        int index = document.getIndex( field );
        if( J.isNull( document.getProperty( index, FieldProperty.BackLink ) ) ) {
            return false;
        }

        return document.isVisible( index, true, false ) && document.isEnabled( index, false, true );
    }


    /**
     * Whether a new document may be created through the link field of the document: the field
     * must be enabled and name its "AllowedDocumentType" ("datastore.type" or a type of the
     * "Default" datastore, several separated by commas), and the user must be allowed to create
     * one of them.
     */
    public static boolean allowCreateNewDocumentViaField( Document document, String field ) {

        if( !document.has( field ) || !document.isEnabled( field ) ) {
            return false;
        }

        Value allowed = document.getProperty( field, FieldProperty.AllowedDocumentType );
        if( J.isNull( allowed ) ) {
            return false;
        }

        Application application = document.getApplication();
        if( application == null ) {
            return false;
        }

        // Several types are separated by commas; one creatable type is enough.
        for( String allowedType : allowed.stringValue().split( "," ) ) {

            allowedType = allowedType.trim();
            String datastore = "Default";
            String type = allowedType;
            if( allowedType.contains( "." ) ) {
                datastore = J.beforeFirst( allowedType, "." );
                type = J.afterFirst( allowedType, "." );
            }

            if( !type.isEmpty() && AccessUtils.isCreatable( application, datastore, type ) ) {
                return true;
            }
        }

        return false;
    }


    /**
     * The groups of the client that have the user as a member, with deep also through subgroups.
     * An unknown user belongs to no group.
     */
    public static List<Group> getGroupsOfUser( String clientId, int userId, boolean deep ) {

        AccessManager accessManager = AccessManager.getInstance();
        User user = accessManager == null ? null : accessManager.getUserById( clientId, userId );
        if( user == null ) {
            return Collections.emptyList();
        }

        List<Group> result = new ArrayList<>();
        Iterator<Group> groups = accessManager.getGroups( clientId );
        while( groups.hasNext() ) {
            Group group = groups.next();
            if( accessManager.hasUser( group, user, deep ) ) {
                result.add( group );
            }
        }

        return result;
    }


    /**
     * Whether the group stands for all users; such groups give no rights of their own.
     */
    public static boolean isGenericUserGroup( String groupName ) {
        return groupName != null && GENERIC_USER_GROUPS.contains( groupName );
    }

}
