package com.cyteto.v20.gui.gui5.buffer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.application.BareApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

/**
 * Snapshots of a view's document, as the commit buffer compares them to find the fields that must
 * be sent to the client again.
 */
public class DocumentSnapshotTest
{

    @Test
    public void changedFieldsSinceTheLastSnapshot() throws Exception
    {
        Document document = new Document( new BareApplication( false ) );
        document.addValue( "Name", new Value( "Smith" ) );
        document.addValue( "Count", new Value( 1 ) );
        document.addValue( "Note", new Value( "a" ) );
        View view = new View( document.getApplication(), document );

        DocumentSnapshot first = view.makeSnapshot();
        // Without an older snapshot every field counts as changed.
        Assert.assertEquals( new HashSet<>( Arrays.asList( "Name", "Count", "Note" ) ),
            new HashSet<>( first.getChangedFields( null, null ) ) );

        document.setValue( "Name", new Value( "Jones" ) );
        document.setValue( "Count", new Value( 2 ) );
        DocumentSnapshot second = view.makeSnapshot();
        Assert.assertEquals( new HashSet<>( Arrays.asList( "Name", "Count" ) ),
            new HashSet<>( second.getChangedFields( first, null ) ) );

        // The client committed Name with the value it has now, so it shows it already; Count it
        // committed with another value.
        Assert.assertEquals( Collections.singletonList( "Count" ),
            second.getChangedFields( first, Collections.singletonMap( "Name", new Value( "Jones" ) ) ) );
        Assert.assertEquals( new HashSet<>( Arrays.asList( "Name", "Count" ) ), new HashSet<>(
            second.getChangedFields( first, Collections.singletonMap( "Count", new Value( 3 ) ) ) ) );

        // A snapshot is a copy: later changes don't reach it.
        document.setValue( "Note", new Value( "b" ) );
        Assert.assertEquals( Collections.singletonList( "Note" ), view.makeSnapshot().getChangedFields( second, null ) );

        second.remove( "Name" );
        Assert.assertTrue( view.makeSnapshot().getChangedFields( second, null ).contains( "Name" ) );
    }

}
