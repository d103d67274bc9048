package com.cyteto.v20.format.token;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.format.NestedToken;
import com.cyteto.v20.format.Token;
import com.cyteto.v20.format.Writer;

/**
 * Page footers as the PDF and RTF writers place them: the footer's token stream is replayed in
 * the parts left and right of its page number, and FormatingReport strips its tables for PDF.
 */
public class TokenStreamTest
{

    /**
     * Notes what the stream replays into it.
     */
    private static class Recorder implements Writer
    {
        final List<String> log = new ArrayList<String>();

        @Override
        public void write( Token t )
        {
            log.add( t instanceof Text ? ( ( (Text) t ).getBold() ? "bold " : "" ) + "'" + ( (Text) t ).getText() + "'"
                    : t.getClass().getSimpleName() );
        }

        @Override
        public void close( NestedToken post )
        {
            log.add( "/" + post.getClass().getSimpleName() );
        }
    }

    private static List<String> flush( TokenStream stream, boolean split, byte part ) throws Exception
    {
        Recorder recorder = new Recorder();
        stream.flush( recorder, split, part );
        return recorder.log;
    }

    @Test
    public void footerSplitsAtThePageNumberAndClosesOnlyWhatEachPartOpened() throws Exception
    {
        TokenStream footer = new TokenStream();
        Paragraph paragraph = new Paragraph();
        footer.write( paragraph );
        footer.write( new Text( "Page " ) );
        footer.write( new PageNumber( "" ) );
        footer.write( new Text( " of Sales" ) );
        Paragraph second = new Paragraph();
        footer.write( second );
        footer.write( new Text( "2020" ) );
        footer.close( paragraph );

        Assert.assertEquals( "[Paragraph, 'Page ', '', ' of Sales', Paragraph, '2020', /Paragraph]",
                flush( footer, false, (byte) 0 ).toString() );
        Assert.assertEquals( "[Paragraph, 'Page ', /Paragraph]",
                flush( footer, true, TokenStream.LEFT_OF_PAGE_NUMBER ).toString() );
        // The second paragraph is never closed in the stream; the part closes it at its end.
        Assert.assertEquals( "[' of Sales', Paragraph, '2020', /Paragraph]",
                flush( footer, true, TokenStream.RIGHT_OF_PAGE_NUMBER ).toString() );
    }

    @Test
    public void footerWithoutTablesKeepsCellValuesAsFormattedText() throws Exception
    {
        TokenStream footer = new TokenStream();
        Table table = new Table( 2 );
        footer.write( table );
        SimpleCell cell = new SimpleCell( "Total" );
        cell.setBold( true );
        footer.write( cell );
        Cell plain = new Cell();
        footer.write( plain );
        footer.write( new Text( "inside" ) );
        footer.close( plain );
        footer.close( table );
        footer.write( new Text( "after" ) );

        Assert.assertEquals( "[bold 'Total', 'inside', 'after']", flush( footer.noTables(), false, (byte) 0 ).toString() );
    }

}
