/*
 * Checks StateFlow, which is built from a configuration Document with Name, DocumentType,
 * StateField and Transitions. getPossibleStateChanges reads the state field of an Order document
 * and returns the changes that lead away from that state. The asserts show one StateChange for the
 * current state, holding its source state and its target states.
 */
package com.cyteto.v20.stateflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

/**
 * State flows of a document type: the "From->To" transitions of a StateFlow document give the
 * states a document may be moved to from its current state, as the document toolbar lists them.
 */
public class StateFlowTest
{

    /**
     * The transitions have spaces around one arrow, a repeated Draft->Offered, and one entry
     * without an arrow. None of these stops the flow from being built.
     */
    private static StateFlow orderFlow()
    {
        Document config = new Document( (Application) null );
        config.addValue( "Name", Value.create( "Order states" ) );
        config.addValue( "DocumentType", Value.create( "Order" ) );
        config.addValue( "StateField", Value.create( "Status" ) );
        ValueList transitions = new ValueList();
        for ( String transition : new String[] { "Draft -> Offered", "Offered->Ordered", "Offered->Lost",
            "Draft->Offered", "no transition" } ) {
            transitions.add( Value.create( transition ) );
        }
        config.addValue( "Transitions", new Value( transitions ) );
        return new StateFlow( config );
    }

    /**
     * The status goes into the field that StateField names, "Status".
     */
    private static Document order( String status )
    {
        Document order = new Document( (Application) null );
        order.setType( "Order" );
        order.addValue( "Status", Value.create( status ) );
        return order;
    }

    /**
     * Gathers the target ids of all changes, in the order the changes and their targets are
     * returned.
     */
    private static List<String> targets( Collection<StateChange> changes )
    {
        List<String> ids = new ArrayList<String>();
        for ( StateChange change : changes ) {
            for ( State state : change.getTargetStates() ) {
                ids.add( state.getId() );
            }
        }
        return ids;
    }

    @Test
    public void transitionsFromTheCurrentStateAreOffered()
    {
        StateFlow flow = orderFlow();
        Assert.assertEquals( "Order", flow.getDocumentType() );

        Collection<StateChange> changes = flow.getPossibleStateChanges( order( "Offered" ) );
        Assert.assertEquals( 1, changes.size() );
        Assert.assertEquals( new State( "Status", "Offered" ), changes.iterator().next().getSource() );
        // The targets come in the order of the configuration: Ordered, then Lost.
        Assert.assertEquals( Arrays.asList( "Ordered", "Lost" ), targets( changes ) );

        // "Draft -> Offered" is trimmed and given twice, but offered once
        Assert.assertEquals( Arrays.asList( "Offered" ), targets( flow.getPossibleStateChanges( order( "Draft" ) ) ) );
    }

    @Test
    public void finalOrMissingStateOffersNoChange()
    {
        StateFlow flow = orderFlow();
        // Ordered appears only as a target, so it has no way out. A document without a Status
        // value gives an empty result, not an exception.
        Assert.assertTrue( flow.getPossibleStateChanges( order( "Ordered" ) ).isEmpty() );
        Document withoutState = new Document( (Application) null );
        withoutState.setType( "Order" );
        Assert.assertTrue( flow.getPossibleStateChanges( withoutState ).isEmpty() );
    }
}
