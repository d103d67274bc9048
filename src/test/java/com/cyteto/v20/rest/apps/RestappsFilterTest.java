/*
 * Runs RestappsFilter.doFilter on a request, response and request dispatcher built as dynamic
 * proxies. The proxies record forwards, response headers and the URIs passed down the filter
 * chain. The base directory property points at the temporary folder, where AppProperties stores
 * the key of each application, and tearDown restores it.
 */
package com.cyteto.v20.rest.apps;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyteto.resthelper.AppProperties;
import com.cyteto.resthelper.BaseDir;

/**
 * The web filter in front of the REST apps (web.xml): /projectile/restapps/&lt;id&gt;/... is
 * forwarded to /rest/... with the application id and the key stored for that application as
 * headers; every other request goes on down the chain.
 */
public class RestappsFilterTest
{

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String baseDir;

    /**
     * Each forward adds two entries: first the path given to getRequestDispatcher, then the
     * application id and key read from the forwarded request's headers, separated by a space.
     */
    private final List<String> forwards = new ArrayList<>();

    private final Map<String, String> responseHeaders = new HashMap<>();

    private final List<String> chained = new ArrayList<>();

    @Before
    public void setUp()
    {
        baseDir = System.getProperty( BaseDir.PROPERTY );
        System.setProperty( BaseDir.PROPERTY, folder.getRoot().getPath() );
    }

    @After
    public void tearDown()
    {
        if ( baseDir == null ) {
            System.clearProperty( BaseDir.PROPERTY );
        } else {
            System.setProperty( BaseDir.PROPERTY, baseDir );
        }
    }

    /**
     * Fresh proxies are built on each call, but the three lists are shared, so the results of
     * several calls add up.
     */
    private void filter( String uri ) throws Exception
    {
        // Every call on the dispatcher counts as a forward. Its first argument is the request the
        // filter passes on, so the headers read from it show what the filter added.
        RequestDispatcher dispatcher = (RequestDispatcher) Proxy.newProxyInstance( getClass().getClassLoader(),
            new Class<?>[] { RequestDispatcher.class }, ( proxy, method, args ) -> {
                HttpServletRequest forwarded = (HttpServletRequest) args[0];
                forwards.add( forwarded.getHeader( "X-Rest-Application-Id" ) + " " + forwarded.getHeader( "x-application-key" ) );
                return null;
            } );
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance( getClass().getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, ( proxy, method, args ) -> {
                // The request answers only these three methods; all others return null.
                switch ( method.getName() ) {
                    case "getRequestURI":
                        return uri;
                    case "getRequestDispatcher":
                        forwards.add( (String) args[0] );
                        return dispatcher;
                    case "getHeaderNames":
                        return Collections.emptyEnumeration();
                    default:
                        return null;
                }
            } );
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance( getClass().getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, ( proxy, method, args ) -> {
                // Only setHeader is recorded, so responseHeaders stays empty unless the filter
                // sets a header.
                if ( method.getName().equals( "setHeader" ) ) {
                    responseHeaders.put( (String) args[0], (String) args[1] );
                }
                return null;
            } );
        // The chain records the URI of the request it receives.
        FilterChain chain = ( req, resp ) -> chained.add( ( (HttpServletRequest) req ).getRequestURI() );
        new RestappsFilter().doFilter( request, response, chain );
    }

    @Test
    public void appRequestIsForwardedToRestWithItsKey() throws Exception
    {
        new AppProperties( folder.getRoot(), "kanban" ).setApplicationKey( "key-42" );

        filter( "/projectile/restapps/kanban/api/json/0/tasks" );

        // The prefix up to and including the id "kanban" is dropped, and the remaining
        // "/api/json/0/tasks" is put after "/rest". The key stored for kanban goes along with the
        // forward, nosniff is set on the response, and the chain is not called.
        Assert.assertEquals( Arrays.asList( "/rest/api/json/0/tasks", "kanban key-42" ), forwards );
        Assert.assertEquals( "nosniff", responseHeaders.get( "X-Content-Type-Options" ) );
        Assert.assertTrue( chained.isEmpty() );
    }

    @Test
    public void otherRequestsGoDownTheChain() throws Exception
    {
        // These are a page outside restapps, restapps without an id, the path without the leading
        // "/projectile", and rest in place of restapps. Each goes down the chain with no forward
        // and no header set.
        for ( String uri : new String[] { "/projectile/start", "/projectile/restapps/", "/restapps/kanban/x", "/projectile/rest/kanban" } ) {
            filter( uri );
        }
        Assert.assertEquals( 4, chained.size() );
        Assert.assertTrue( forwards.isEmpty() );
        Assert.assertTrue( responseHeaders.isEmpty() );
    }

}
