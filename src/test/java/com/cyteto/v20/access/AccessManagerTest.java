/*
 * Each test starts from a fresh setUp, which creates an in-memory persister, three users of client
 * "0" with only relative in group Team, and a contact built by contact. The access helper asks for
 * one user's level on the current document, with the default context and a fixed argument of 5. It
 * can also fill an AccessInfo with the mode and details of the decision. Tests vary the document's
 * client, add rules to the manager or the application, or register a restriction.
 */
package com.cyteto.v20.access;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import com.cyteto.v20.access.constants.AccessContext;
import com.cyteto.v20.access.model.AccessMode;
import com.cyteto.v20.access.model.IndividualAccessRights;
import com.cyteto.v20.application.BareApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Access evaluation of a document for a user: the owner, relatives and others levels of the
 * individual rights, the client check, the server and application access rules, and the
 * restrictions that lower the result; also the refusal of a server without licence.
 */
public class AccessManagerTest
{

    private BareApplication application;
    private RestrictionManager restrictionManager;
    private AccessManager accessManager;
    private User owner;
    private User relative;
    private User stranger;
    private Document document;

    @Before
    public void setUp() throws Exception
    {
        application = new BareApplication( false );
        restrictionManager = new RestrictionManager();
        // The RestrictionManager is kept in a field, so tests can add restrictions after the
        // manager is built.
        accessManager = new AccessManager( new MemoryAccessPersister(), restrictionManager );
        accessManager.createUser( "0", "owner" );
        accessManager.createUser( "0", "relative" );
        accessManager.createUser( "0", "stranger" );
        accessManager.createGroup( "0", "Team" );
        accessManager.addUserToGroup( "0", "relative", "Team" );
        owner = accessManager.getUserByName( "0", "owner" );
        relative = accessManager.getUserByName( "0", "relative" );
        stranger = accessManager.getUserByName( "0", "stranger" );
        document = contact( "0" );
    }

    /** A contact of the client, owned by "owner" (4), Team relatives (3), others 1. */
    private Document contact( String clientId )
    {
        Document contact = new Document( true, null, null, clientId );
        contact.setApplication( application );
        contact.setType( "Contact" );
        // The document's client is the given id, but the owner and the group always come from
        // client "0"; the other-client test relies on this.
        contact.setAccessRights( new IndividualAccessRights( owner.getId(),
                accessManager.getGroupId( "0", "Team" ), null, (byte) 4, (byte) 3, (byte) 0, (byte) 1 ) );
        return contact;
    }

    private byte access( User user, AccessInfo accessInfo )
    {
        return accessManager.getAccess( application, user, document, AccessContext.DEFAULT, (byte) 5, accessInfo );
    }

    private static AccessRule grants( final int level, final String note )
    {
        // Each rule returns the same level and note for every document, so the note shows which
        // rule decided.
        return document -> new AccessResult().setAccess( (byte) level ).setNote( note );
    }

    @Test
    public void ownerRelativesAndOthersGetTheirLevels()
    {
        AccessInfo accessInfo = new AccessInfo();
        Assert.assertEquals( 4, access( owner, accessInfo ) );
        Assert.assertEquals( AccessMode.OWNER, accessInfo.getAccessMode() );
        Assert.assertEquals( 3, access( relative, null ) );
        Assert.assertEquals( 1, access( stranger, null ) );
    }

    @Test
    public void userOfAnotherClientIsNeitherOwnerNorRelative()
    {
        // With the document on client "1", owner and relative lose their owner and relative
        // status, so both fall back to the others level, 1.
        document = contact( "1" );
        Assert.assertEquals( 1, access( owner, null ) );
        Assert.assertEquals( 1, access( relative, null ) );
    }

    @Test
    public void highestAccessRuleRaisesButNeverLowersAccess()
    {
        accessManager.addAccessRule( grants( 2, "low" ) );
        accessManager.addAccessRule( grants( 3, "project member" ) );
        accessManager.addAccessRule( grants( 3, "later" ) );

        AccessInfo accessInfo = new AccessInfo();
        // The rules raise the stranger from 1 to 3. Of the two rules that grant 3, the one added
        // first supplies the details, "project member". The owner's own 4 stays, because it is
        // above every rule.
        Assert.assertEquals( 3, access( stranger, accessInfo ) );
        Assert.assertEquals( AccessMode.SERVER_DYNAMIC, accessInfo.getAccessMode() );
        Assert.assertEquals( "project member", accessInfo.getDetails() );
        Assert.assertEquals( 4, access( owner, null ) );
    }

    @Test
    public void applicationRulesApplyOnlyToTheApplicationsUser() throws Exception
    {
        // The subclass makes stranger the application's user, so this application's rules apply to
        // him.
        application = new BareApplication( false )
        {
            @Override
            public User getUser() { return stranger; }
        };
        application.getAccessRules().add( grants( 2, "session" ) );
        document = contact( "0" );

        // The one-argument getAccess evaluates for the application's user, here stranger, so the
        // session rule raises him from 1 to 2. The guest below gets only 1.
        Assert.assertEquals( 2, accessManager.getAccess( document ) );
        accessManager.createUser( "0", "guest" );
        Assert.assertEquals( 1, access( accessManager.getUserByName( "0", "guest" ), null ) );
    }

    @Test
    public void restrictionLowersAccessWhileItApplies()
    {
        // The flag is a one-element array so the anonymous restriction can read a value the test
        // changes later.
        final boolean[] applies = { true };
        restrictionManager.add( new AccessRestriction()
        {
            @Override
            public String getDocumentType() { return "Contact"; }

            @Override
            public byte getRestrictedAccess() { return 2; }

            @Override
            public boolean applies( Document document, AccessContext context ) { return applies[0]; }

            @Override
            public LocalizedString getDescription() { return null; }
        } );

        AccessInfo accessInfo = new AccessInfo();
        // While the restriction applies, it lowers the owner from 4 to 2. The stranger's 1 is
        // already below 2, so it stays 1.
        Assert.assertEquals( 2, access( owner, accessInfo ) );
        Assert.assertEquals( AccessMode.ACCESS_RESTRICTION, accessInfo.getAccessMode() );
        Assert.assertEquals( 1, access( stranger, null ) );

        applies[0] = false;
        // Once the flag is cleared, the owner gets 4 again, so the restriction is asked on each
        // evaluation.
        Assert.assertEquals( 4, access( owner, null ) );
    }

    @Test
    public void serverWithoutLicenceIsRefused()
    {
        // The BareApplication from setUp has no licence, so the check fails.
        Assert.assertFalse( AccessManager.isValidVersion( application ) );
    }
}
