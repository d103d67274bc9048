/*
 * Builds BsmException and BsmRuntimeException chains by hand and checks the text of getMessage and
 * which throwable getOriginalException returns. Messages are checked by prefix, containment and
 * suffix. That fixes only the outer text, each wrapped text and the root cause's class and
 * message, not what lies between them.
 */
package com.cyteto.v20.application;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.locale.LocalizedString;

/**
 * The errors shown and logged by the program: a BsmException's message names its own text and
 * then the root cause, unwrapping nested system exceptions and reflection wrappers.
 */
public class BsmExceptionTest
{

    @Test
    public void messageNamesTextAndRootCause()
    {
        // The text comes first, followed by a newline, and the message ends with the cause's class
        // name and its message.
        BsmException ex = new BsmException( new SQLException( "disk full" ), new LocalizedString( null, "Cannot save" ) );
        String message = ex.getMessage();
        Assert.assertTrue( message, message.startsWith( "Cannot save\n" ) );
        Assert.assertTrue( message, message.endsWith( "SQLException: disk full" ) );
        Assert.assertEquals( "Cannot save", new BsmException( new LocalizedString( null, "Cannot save" ) ).getMessage() );
        // With neither text nor cause, the message falls back to a fixed default.
        Assert.assertEquals( "Unspecified error", new BsmException().getMessage() );
    }

    @Test
    public void nestedCausesAreUnwrapped()
    {
        IllegalStateException locked = new IllegalStateException( "record locked" );
        // An InvocationTargetException sits between the BsmException and the real cause, yet the
        // message must still end with the locked exception, not the wrapper.
        BsmException inner = new BsmException( new InvocationTargetException( locked ), new LocalizedString( null, "Cannot book" ) );
        BsmRuntimeException outer = new BsmRuntimeException( inner, new LocalizedString( null, "Import failed" ) );

        String message = outer.getMessage();
        Assert.assertTrue( message, message.startsWith( "Import failed\n" ) );
        Assert.assertTrue( message, message.contains( "Cannot book\n" ) );
        Assert.assertTrue( message, message.endsWith( "IllegalStateException: record locked" ) );

        SQLException sql = new SQLException( "timeout" );
        // A BsmException wraps another BsmException: getOriginalException goes down to the
        // SQLException, while getCause keeps both levels.
        BsmException twice = new BsmException( new BsmException( sql ) );
        Assert.assertSame( sql, twice.getOriginalException() );
        Assert.assertSame( sql, twice.getCause().getCause() );
        BsmException alone = new BsmException( new LocalizedString( null, "x" ) );
        // Without a cause, the exception is its own original.
        Assert.assertSame( alone, alone.getOriginalException() );
    }

}
