package com.cyteto.v20.infomarket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.infomarket.base.InfoMarketImpl;
import com.cyteto.v20.infomarket.persistence.InfoMarketPersister;

/**
 * The top lists of the InfoMarket menu: a session loads each list once, large enough for menu and
 * view, and keeps it until a change on the server marks the lists outdated.
 */
public class InfoMarketClientTest
{

    /** The lists the persister was asked for, as mode and size. */
    private final List<String> loads = new ArrayList<String>();

    private final InfoMarketPersister persister = new InfoMarketPersister( null )
    {
        @Override
        public List findTopList( TopListMode mode, int max, List categories )
        {
            loads.add( mode + " " + max );
            return new ArrayList<Object>();
        }

        @Override
        public void delete( InfoNode node )
        {
        }
    };

    @Test
    public void topListsAreKeptUntilTheServerMarksAChange() throws Exception
    {
        InfoMarketConfig config = new InfoMarketConfig();
        InfoMarket server = new InfoMarketImpl( config );
        InfoMarketClient client = new InfoMarketClient( config, persister, server, null, null );
        InfoMarketClient otherSession = new InfoMarketClient( config, persister, server, null, null );
        int size = Math.max( config.getTopListSizeMenu(), config.getTopListSizeView() );

        List visited = client.getTopList( TopListMode.MOST_VISITED, null );
        Assert.assertSame( visited, client.getTopList( TopListMode.MOST_VISITED, null ) );
        client.getTopList( TopListMode.LAST_CREATED, null );
        Assert.assertEquals( Arrays.asList( "MOST_VISITED " + size, "LAST_CREATED " + size ), loads );

        Thread.sleep( 5 );
        otherSession.delete( null );
        Assert.assertNotSame( visited, client.getTopList( TopListMode.MOST_VISITED, null ) );
        client.getTopList( TopListMode.LAST_CREATED, null );
        Assert.assertEquals( 4, loads.size() );
    }
}
