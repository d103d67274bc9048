package com.cyteto.v20.workflow;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;

/**
 * The configuration of one ballot of a workflow level: who votes (a WorkflowGroup) and how the
 * votes decide (pro and contra BallotMode names, the minimum counts for SOME).
 */
public class BallotConfig
    extends AbstractEntityImpl {


    private static final long serialVersionUID = 1L;


    public BallotConfig(
        EntityRealm realm,
        Document document ) {
        super( realm, WorkflowConfigRealmType.BALLOT_CONFIG,
            new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document ),
            "Name" );
    }


    public String getName() {
        return data.stringValue( "Name" );
    }


    public String getDescription() {
        return data.stringValue( "Description" );
    }


    /**
     * The name of the BallotMode deciding an agreement, e.g. "ALL" or "SOME".
     */
    public String getProMode() {
        return data.stringValue( "ProMode" );
    }


    /**
     * The name of the BallotMode deciding a disagreement.
     */
    public String getContraMode() {
        return data.stringValue( "ContraMode" );
    }


    public int getMinAgree() {
        return data.intValue( "MinAgree" );
    }


    public int getMinDisagree() {
        return data.intValue( "MinDisagree" );
    }


    public boolean getLogOnVote() {
        return data.booleanValue( "LogOnVote" );
    }


    /**
     * The group whose members vote on this ballot; null when none is linked.
     */
    public WorkflowGroup getVoters() throws DataNotFoundException {
        return (WorkflowGroup) data.entityValue( "Voters" );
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
