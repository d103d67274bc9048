/*
 * Registers routes with parsed change masks on a dispatcher through an in-memory provider,
 * dispatches change events built from two document states, and checks which routes heard which
 * fields. Each route logs "name field old>new" into a shared list, and one route throws to show
 * that a failure does not stop later routes. Masks that cannot be parsed are refused with
 * ParseException.
 */
package com.cyteto.v20.event.dispatch;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.event.provider.MemoryRouteProvider;
import com.cyteto.v20.event.sender.ChangeValueEvent;
import com.cyteto.v20.event.sender.ChangeValueMask;

/**
 * Change events of a saved document as Document.save hands them to the dispatcher: each changed
 * field goes to the routes whose mask (type, field, old and new value conditions) selects it.
 */
public class SingletonEventDispatcherTest
{

    /**
     * JUnit creates a new instance for each test, so dispatcher, provider and call log start empty
     * every time.
     */
    private final SingletonEventDispatcher dispatcher = new SingletonEventDispatcher();

    /**
     * The provider is tied to the dispatcher, so routes added to it are the ones dispatch
     * consults.
     */
    private final MemoryRouteProvider provider = new MemoryRouteProvider( dispatcher );

    private final List<String> calls = new ArrayList<>();

    /**
     * Parses the mask once, up front, so a malformed mask fails here and not during dispatch.
     */
    private void route( final String name, String mask ) throws ParseException
    {
        final ChangeValueMask parsed = new ChangeValueMask( mask );
        provider.add( new SingletonEventDispatcher.Route()
        {
            @Override
            public ChangeValueMask getMask()
            {
                return parsed;
            }

            @Override
            public void changed( ChangeValueEvent event, String field, Value oldValue, Value newValue ) throws Exception
            {
                // A missing old value prints as "null", which is how a field new to the document
                // shows up in the log.
                calls.add( name + " " + field + " " + ( oldValue == null ? null : oldValue.stringValue() ) + ">" + newValue.stringValue() );
                // Records the call first and then throws, so the log still shows this route was
                // reached.
                if ( name.equals( "failing" ) ) {
                    throw new IllegalStateException( "route failed" );
                }
            }
        } );
    }

    /**
     * Every customer carries the same City, so City never changes between two customers and must
     * never be dispatched.
     */
    private static Document customer( String status, long amount )
    {
        Document document = new Document( (Application) null );
        document.setType( "Customer" );
        document.addValue( "Status", new Value( status ) );
        document.addValue( "Amount", new Value( amount ) );
        document.addValue( "City", new Value( "Berlin" ) );
        return document;
    }

    @Test
    public void changedFieldsReachTheRoutesWhoseMaskSelectsThem() throws Exception
    {
        // Going by the expected calls, the seventh part is the new-value condition, the sixth the
        // old-value one, the fifth the field and the third the document type; "*" accepts
        // anything.
        route( "closed", "CHANGEVALUE:*:Customer:*:Status:*:Closed" );
        route( "grown", "CHANGEVALUE:*:Customer:*:Amount:<100:>=100" );
        route( "any", "CHANGEVALUE:*:Customer:*:*:*:*" );
        // An Order mask, which never matches these Customer documents.
        route( "order", "CHANGEVALUE:*:Order:*:Status:*:*" );
        // "~" makes the old-value condition a regular expression, and "*" in the type part admits
        // any type.
        route( "failing", "CHANGEVALUE:*:*:*:Status:~Op.*:*" );
        Assert.assertTrue( dispatcher.hasRoutes() );

        // The new state comes first and the former state second; the log reads "Open>Closed".
        dispatcher.dispatch( new ChangeValueEvent( customer( "Closed", 150 ), customer( "Open", 90 ) ) );

        // Unchanged City reaches nobody; Amount compares as number (90 < 100, 150 >= 100); the
        // failing route does not stop the ones after it.
        Assert.assertEquals( 5, calls.size() );
        Assert.assertTrue( calls.toString(), calls.contains( "closed Status Open>Closed" ) );
        Assert.assertTrue( calls.toString(), calls.contains( "grown Amount 90>150" ) );
        Assert.assertTrue( calls.toString(), calls.contains( "any Status Open>Closed" ) );
        Assert.assertTrue( calls.toString(), calls.contains( "any Amount 90>150" ) );
        Assert.assertTrue( calls.toString(), calls.contains( "failing Status Open>Closed" ) );

        calls.clear();
        // Traced in reverse: the new Status is Open, so "closed" fails; the old Status Closed does
        // not match ~Op.*; the old Amount is 100, not below 100, so "grown" fails. Only "any" is
        // left, once for each changed field.
        dispatcher.dispatch( new ChangeValueEvent( customer( "Open", 120 ), customer( "Closed", 100 ) ) );
        Assert.assertEquals( Arrays.asList( "any Status Closed>Open", "any Amount 100>120" ), calls );
    }

    @Test
    public void aNewFieldHasNoOldValue() throws Exception
    {
        // "=" as the old-value condition still matches when the field had no old value at all.
        route( "closed", "CHANGEVALUE:*:Customer:*:Status:=:Closed" );
        Document before = new Document( (Application) null );
        before.setType( "Customer" );

        // The former document has no fields, so all three are new, but only the Status route
        // matches.
        dispatcher.dispatch( new ChangeValueEvent( customer( "Closed", 1 ), before ) );

        Assert.assertEquals( Collections.singletonList( "closed Status null>Closed" ), calls );
    }

    @Test
    public void malformedMasksAreRefused()
    {
        // One wrong event keyword, one regular expression with an unclosed bracket, and one mask
        // ending in a lone backslash.
        String[] malformed = { "CHANGED:*:Customer", "CHANGEVALUE:*:Customer:*:Status:*:~[", "CHANGEVALUE:*:Customer\\" };
        for ( String mask : malformed ) {
            try {
                new ChangeValueMask( mask );
                Assert.fail( "parsed: " + mask );
            } catch ( ParseException expected ) {
                // expected
            }
        }
    }

}
