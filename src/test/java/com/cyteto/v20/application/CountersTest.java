package com.cyteto.v20.application;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.common.Constants.SessionContext;
import com.cyteto.v20.gui.dropmenu.DropMenuTag;

/**
 * Ids of drop menus come from the session's Counters: they count from 0 and never repeat within
 * their context, a session's own or the current transaction's.
 */
public class CountersTest
{

    @Test
    public void sessionIdsCountOnAndEachSessionHasItsOwn()
    {
        Application first = new BareApplication( false );
        Application second = new BareApplication( false );
        Assert.assertEquals( "dropmenu_0", DropMenuTag.createId( first, SessionContext.SESSION ) );
        Assert.assertEquals( "dropmenu_1", DropMenuTag.createId( first, SessionContext.SESSION ) );
        Assert.assertEquals( "dropmenu_0", DropMenuTag.createId( second, SessionContext.SESSION ) );
        Assert.assertEquals( "dropmenu_2", DropMenuTag.createId( first, SessionContext.SESSION ) );
    }

    @Test
    public void transactionIdsStartAgainInTheNextTransaction()
    {
        Application application = new BareApplication( false );
        Assert.assertEquals( "dropmenu_0", DropMenuTag.createId( application, SessionContext.TRANSACTION ) );
        Assert.assertEquals( "dropmenu_1", DropMenuTag.createId( application, SessionContext.TRANSACTION ) );
        application.endTransaction();
        Assert.assertEquals( "dropmenu_0", DropMenuTag.createId( application, SessionContext.TRANSACTION ) );
        // The session's counter of the same name is apart from the transaction's.
        Assert.assertEquals( "dropmenu_0", DropMenuTag.createId( application, SessionContext.SESSION ) );
    }

}
