package com.cyteto.v20.log;

import java.io.Writer;

/**
 * A writer that passes its text on to a logger, one log entry per line. Text after the last line
 * feed waits for more text, for flush or for close.
 */
public class LogWriter extends Writer {

    private final Logger logger;
    private final StringBuilder line = new StringBuilder();


    public LogWriter( Logger logger ) {
        this.logger = logger;
    }


    @Override
    public void write( char[] cbuf, int off, int len ) {
        synchronized ( lock ) {
            for ( int i = off; i < off + len; i++ ) {
                char c = cbuf[i];
                if ( c == '\n' ) {
                    writeLine();
                } else if ( c != '\r' ) {
                    line.append( c );
                }
            }
        }
    }


    /**
     * Writes the text that is still waiting for its line feed.
     */
    @Override
    public void flush() {
        synchronized ( lock ) {
            if ( line.length() > 0 ) {
                writeLine();
            }
        }
    }


    @Override
    public void close() {
        flush();
    }


    private void writeLine() {
        logger.log( line.toString() );
        line.setLength( 0 );
    }

}
