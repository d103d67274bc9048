package com.cyteto.v20.log;

import com.cyteto.v20.log.logger.StringLogger;

import java.io.PrintWriter;

import org.junit.Assert;
import org.junit.Test;

/**
 * A thread dump printed into a logger: one log entry a line, the unfinished last line on flush.
 */
public class LogWriterTest
{

    @Test
    public void eachLineBecomesOneEntry()
    {
        StringLogger logger = new StringLogger();
        logger.setShowTime( false );
        PrintWriter out = new PrintWriter( new LogWriter( logger ) );

        out.print( "\"main\" RUNNABLE\r\n\tat A.run" );
        out.print( "()\n\n\tat B" );
        out.flush();
        String n = System.lineSeparator();
        Assert.assertEquals( "\"main\" RUNNABLE" + n + "\tat A.run()" + n + n + "\tat B" + n, logger.toString() );

        // Nothing waits, so a second flush writes nothing.
        out.flush();
        Assert.assertTrue( logger.toString().endsWith( "\tat B" + n ) );
    }
}
