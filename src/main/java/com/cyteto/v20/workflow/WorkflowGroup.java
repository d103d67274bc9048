package com.cyteto.v20.workflow;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A group of voters or recipients of a workflow. "Members" tells how the group is resolved:
 * "Initiator" (the one who started the workflow), "Users" and "Groups" (named platform users or
 * groups), or "ContextRelated" (the documents linked in the field "ContextField" of the related
 * document). The resolving is done by a VoterResolver.
 */
public class WorkflowGroup
    extends AbstractEntityImpl {


    private static final long serialVersionUID = 1L;

    public static final String INITIATOR = "Initiator";
    public static final String USERS = "Users";
    public static final String GROUPS = "Groups";
    public static final String CONTEXT_RELATED = "ContextRelated";


    /**
     * @param realm may be null for a group built on the fly from a document.
     */
    public WorkflowGroup(
        EntityRealm realm,
        Document document ) {
        super( realm, WorkflowConfigRealmType.WORKFLOW_GROUP,
            new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ),
            "Name" );
    }


    public String getName() {
        return data.stringValue( "Name" );
    }


    /**
     * How the members are found: INITIATOR, USERS, GROUPS or CONTEXT_RELATED.
     */
    public String getMembers() {
        return data.stringValue( "Members" );
    }


    /**
     * The name of a NotificationType, e.g. "DEFAULT".
     */
    public String getNotificationType() {
        return data.stringValue( "NotificationType" );
    }


    /**
     * The field of the related document whose links (or names) are the members of a
     * context-related group.
     */
    public String getContextField() {
        return data.stringValue( "ContextField" );
    }


    /**
     * The user or group names of a USERS or GROUPS group; empty when the key is absent.
     */
    public Collection<String> getNames() {
        Collection<String> names = new ArrayList<String>();
        if ( data.has( "Names" ) ) {
            for ( Object name : data.collectionValue( "Names" ) ) {
                names.add( String.valueOf( name ) );
            }
        }
        return names;
    }


    /**
     * Should the initiator be left out of the resolved members? An absent key reads as false.
     */
    public boolean getExcludeInitiator() {
        if ( data.has( "ExcludeInitiator" ) ) {
            return data.booleanValue( "ExcludeInitiator" );
        }
        return false;
    }


    @Override
    public String getId() {
        return getName();
    }

    @Override
    public void setId( String value ) {
        data.setValue( "Name", value );
    }

}
