package com.cyteto.v20.format.token;

import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.NestedToken;
import com.cyteto.v20.format.Token;
import com.cyteto.v20.format.Writer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Records tokens and closings in order, so they can be replayed into any writer later, e.g. as a
 * page header or footer. Writing a TokenStream into a writer replays it there.
 */
public class TokenStream extends Token implements Writer {

    private static final long serialVersionUID = 1L;

    /**
     * Part code for flush: the tokens before the first page number.
     */
    public final static byte LEFT_OF_PAGE_NUMBER = 1;
    /**
     * Part code for flush: the tokens after the first page number.
     */
    public final static byte RIGHT_OF_PAGE_NUMBER = 2;

    /**
     * Each entry is either a written Token or a Closing of a nested token.
     */
    private List<Object> entries = new ArrayList<Object>();


    /**
     * Marks that a nested token was closed at this position.
     */
    private static class Closing implements Serializable {

        private static final long serialVersionUID = 1L;

        private NestedToken token;

        Closing( NestedToken _token ) {
            token = _token;
        }
    }


    public void write( Token t ) {
        entries.add( t );
    }


    public void close( NestedToken post ) {
        entries.add( new Closing( post ) );
    }


    /**
     * Replays all tokens and closings into the writer.
     */
    public void flush( Writer writer ) throws FormatterException {
        flush( writer, false, (byte) 0 );
    }


    /**
     * Replays the stream into the writer. With splitAtPageNumber, only the part left
     * (LEFT_OF_PAGE_NUMBER) or right (RIGHT_OF_PAGE_NUMBER) of the first PageNumber is written,
     * without the page number itself. Nested tokens are only closed when they were opened in the
     * written part; those still open at the end of the part are closed there, innermost first.
     */
    public void flush( Writer writer, boolean splitAtPageNumber, byte part ) throws FormatterException {
        if( !splitAtPageNumber ) {
            for( Object entry : entries ) {
                if( entry instanceof Closing ) {
                    writer.close( ((Closing) entry).token );
                } else {
                    writer.write( (Token) entry );
                }
            }
            return;
        }

        boolean left = true;
        List<NestedToken> open = new ArrayList<NestedToken>();
        for( Object entry : entries ) {
            if( left && entry instanceof PageNumber ) {
                left = false;
                continue;
            }
            boolean wanted = left == (part == LEFT_OF_PAGE_NUMBER);
            if( entry instanceof Closing ) {
                NestedToken token = ((Closing) entry).token;
                if( open.remove( token ) ) {
                    writer.close( token );
                }
            } else if( wanted ) {
                writer.write( (Token) entry );
                if( entry instanceof NestedToken && !(entry instanceof com.cyteto.v20.format.SimpleToken) ) {
                    open.add( (NestedToken) entry );
                }
            }
        }
        for( int i = open.size() - 1; i >= 0; i-- ) {
            writer.close( open.get( i ) );
        }
    }


    /**
     * Returns a copy without tables and cells: a simple cell keeps its value as a text with the
     * cell's formatting; the content of other cells stays in place.
     */
    public TokenStream noTables() {
        TokenStream result = new TokenStream();
        Set<NestedToken> dropped = new HashSet<NestedToken>();
        for( Object entry : entries ) {
            if( entry instanceof Closing ) {
                if( !dropped.contains( ((Closing) entry).token ) ) {
                    result.entries.add( entry );
                }
            } else if( entry instanceof SimpleCell ) {
                SimpleCell cell = (SimpleCell) entry;
                Text text = new Text( cell.stringValue() );
                text.setFont( cell.getFont() );
                text.setFontSize( cell.getFontSize() );
                text.setForegroundColor( cell.getForegroundColor() );
                text.setBackgroundColor( cell.getBackgroundColor() );
                text.setBold( cell.getBold() );
                text.setItalic( cell.getItalic() );
                text.setUnderline( cell.getUnderline() );
                result.entries.add( text );
            } else if( entry instanceof Rectangle ) {
                dropped.add( (NestedToken) entry );
            } else {
                result.entries.add( entry );
            }
        }
        return result;
    }

}
