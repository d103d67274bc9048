/*
 * Fills MemoryLog and CompoundLog instances with messages of several levels and checks what comes
 * out. The checks cover counts, level filters, legacy byte codes, plain and HTML text, and how
 * exceptions become messages. All text is rendered with a null translator, so untranslated
 * captions appear as given.
 */
package com.cyteto.v20.log;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.base.CompoundLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * The log of an import or action that is shown to the user afterwards: messages by level, the
 * legacy level codes, the text and HTML forms, and a compound log feeding two logs.
 */
public class MemoryLogTest
{

    /**
     * Uses up the iterator, so a second reading needs a fresh getMessages call.
     */
    private static List<String> texts( Iterator<LogMessage> messages )
    {
        List<String> result = new ArrayList<>();
        while ( messages.hasNext() ) {
            result.add( messages.next().toString( null ) );
        }
        return result;
    }

    @Test
    public void importLogKeepsMessagesByLevel()
    {
        MemoryLog log = new MemoryLog();
        log.info( Loc.untranslated( "Row 1 <ok>" ) );
        log.warn( Loc.untranslated( "Row 2 empty" ) );
        log.log( LogLevel.ERROR, new IllegalStateException( "broken" ) );

        Assert.assertEquals( 3, log.size() );
        Assert.assertNotNull( log.get( 0 ).getTime() );
        Assert.assertTrue( log.hasErrors() );
        // filter returns a log of only the named levels, so the error logged from the exception
        // drops out and hasErrors turns false.
        Assert.assertFalse( log.filter( LogLevel.INFO, LogLevel.WARNING ).hasErrors() );

        // Legacy code 1 is a warning.
        Assert.assertEquals( "[Warning: Row 2 empty]", texts( log.getMessages( (byte) 1 ) ).toString() );
        // A null level applies no filter, and all three messages come back.
        Assert.assertEquals( 3, texts( log.getMessages( (LogLevel) null ) ).size() );
        // An exception logged without a caption of its own shows its toString twice, as the
        // message and again in parentheses.
        Assert.assertEquals( "Error: java.lang.IllegalStateException: broken (java.lang.IllegalStateException: broken)",
                log.get( 2 ).toString( null ) );

        // With limit 10 the HTML holds the first message with its angle brackets escaped, followed
        // by '<br>...' in place of the rest.
        Assert.assertEquals( "Info: Row 1 &lt;ok&gt;<br>...", log.toHtml( null, 10 ).toString() );
        Assert.assertEquals( "Info: Row 1 <ok>\nWarning: Row 2 empty\n", log.filter( LogLevel.INFO, LogLevel.WARNING ).getInfo( null ) );
    }

    @Test
    public void exceptionOfTheServerGivesItsOwnMessage()
    {
        MemoryLog log = new MemoryLog();
        log.error( Loc.untranslated( "Save failed" ), new BsmException( Loc.untranslated( "Field missing" ) ) );
        log.log( LogLevel.WARNING, new BsmException( Loc.untranslated( "Field missing" ) ) );

        Assert.assertEquals( "Save failed", log.get( 0 ).getMessage().toString( (Translator) null ) );
        // With only the exception given, the exception's own caption becomes the message; with
        // both, the explicit caption wins.
        Assert.assertEquals( "Field missing", log.get( 1 ).getMessage().toString( (Translator) null ) );
    }

    @Test
    public void compoundLogStampsOnceAndFeedsBothLogs()
    {
        MemoryLog shown = new MemoryLog();
        MemoryLog flow = new MemoryLog();
        CompoundLog log = new CompoundLog( null, null, shown, flow );

        log.warn( Loc.untranslated( "Duplicate" ) );
        log.info( Loc.untranslated( "Done" ) );

        Assert.assertEquals( 2, shown.size() );
        // The same object sits in both logs: the message is stamped with its time once and then
        // handed to each log.
        Assert.assertSame( shown.get( 0 ), flow.get( 0 ) );
        Assert.assertNotNull( flow.get( 0 ).getTime() );
        // The compound log reports the warning twice, once from each log it feeds.
        Assert.assertEquals( "[Warning: Duplicate, Warning: Duplicate]", texts( log.getMessages( LogLevel.WARNING ) ).toString() );

        MemoryLog copy = new MemoryLog();
        // logAll copies every message of the shown log, so both logs render the same text.
        copy.logAll( shown );
        Assert.assertEquals( shown.getInfo( null ), copy.getInfo( null ) );
    }
}
