/*
 * Builds SimpleClientAccess objects from id and mask strings and checks the parsed id, the
 * normalized mask, the access checks and the standard, multi-client and all-clients flags.
 * Malformed input must fail in the constructor. The last test creates client folders in a
 * temporary directory and has ClientUtils pick the folders that an access opens.
 */
package com.cyteto.v20.multiclient.impl;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyteto.v20.multiclient.util.ClientUtils;

/**
 * The client access of a session: its client id and the mask of the clients it may see, as
 * queries and file datastores apply them.
 */
public class SimpleClientAccessTest
{

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void maskListsTheClientsTheAccessOpens()
    {
        // Spaces are trimmed and empty list entries dropped, so " 7, 9 ,," normalizes to "7,9".
        SimpleClientAccess access = new SimpleClientAccess( " 7 ", " 7, 9 ,," );
        Assert.assertEquals( "7", access.getClientId() );
        Assert.assertEquals( "7,9", access.getAccessMask() );
        // Two clients in the mask make the access multi-client; client 7 is not the standard
        // client, which the next test shows to be 0.
        Assert.assertTrue( access.isMultiClient() );
        Assert.assertTrue( access.hasAccessTo( "9" ) );
        Assert.assertFalse( access.hasAccessTo( "8" ) );
        Assert.assertFalse( access.isStandardClient() );

        // "*" opens every client once trimmed, so 8 is allowed although no list names it.
        SimpleClientAccess all = new SimpleClientAccess( "3", " * " );
        Assert.assertTrue( all.isAllClients() );
        Assert.assertTrue( all.hasAccessTo( "8" ) );
    }

    @Test
    public void missingIdIsTheStandardClientOnItsOwn()
    {
        SimpleClientAccess access = new SimpleClientAccess( (String) null );
        Assert.assertEquals( "0", access.getClientId() );
        Assert.assertTrue( access.isStandardClient() );
        Assert.assertFalse( access.isMultiClient() );
        Assert.assertTrue( access.hasAccessTo( "0" ) );
        Assert.assertFalse( access.hasAccessTo( "1" ) );
        // A null id equals an access built from id 0 with mask 0, whose mask holds only its own
        // client.
        Assert.assertEquals( new SimpleClientAccess( "0", "0" ), access );
    }

    @Test
    public void malformedIdsAreRefused()
    {
        // One bad case each: a space inside the id, an eleven-digit id, and a mask entry with
        // letters and a slash.
        String[][] malformed = { { "a b", null }, { "12345678901", null }, { "1", "1,x/y" } };
        for ( String[] idAndMask : malformed ) {
            try {
                // Any RuntimeException counts as refused; reaching fail means the input was
                // accepted.
                new SimpleClientAccess( idAndMask[0], idAndMask[1] );
                Assert.fail( Arrays.toString( idAndMask ) );
            } catch ( RuntimeException expected ) {
                // refused
            }
        }
    }

    @Test
    public void fileDatastoresReadTheDirectoriesOfTheOpenedClients() throws Exception
    {
        File base = temp.getRoot();
        new File( base, "7" ).mkdir();
        new File( base, "9" ).mkdir();
        new File( base, "not a client" ).mkdir();

        // With the flag false, the base folder itself is returned instead of a client subfolder.
        Assert.assertEquals( Arrays.asList( base ), ClientUtils.findDirsForClient( base, false, new SimpleClientAccess( "7" ) ) );
        // With the flag true, only the folders of opened clients are listed, 7 then 9, and the
        // folder "not a client" is ignored.
        Assert.assertEquals( Arrays.asList( new File( base, "7" ), new File( base, "9" ) ),
            ClientUtils.findDirsForClient( base, true, new SimpleClientAccess( "7", "7,9" ) ) );
        // For "*" the results are compared as sets, so the order in which folders are found does
        // not matter.
        Assert.assertEquals( new HashSet<File>( Arrays.asList( new File( base, "7" ), new File( base, "9" ) ) ),
            new HashSet<File>( ClientUtils.findDirsForClient( base, true, new SimpleClientAccess( "7", "*" ) ) ) );
    }
}
