package com.cyteto.v20.report;

import com.cyteto.v20.util.Fileset;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The files a report writes into its output directory, collected in a fileset. The first file is
 * named prefix + suffix, each further one prefix + "_" + number + suffix. A file opened as a stream
 * starts with the header text and gets the footer text when it is finished.
 */
public class ReportWriter {

    private final Fileset fileset;

    private final String prefix;

    private final String suffix;

    private final String header;

    private final String footer;

    private OutputStream currentOutputStream;


    public ReportWriter( String path, String prefix, String suffix, String header, String footer ) {
        this.fileset = new Fileset( path, false );
        this.prefix = prefix;
        this.suffix = suffix;
        this.header = header;
        this.footer = footer;
    }


    public Fileset getFileset() {
        return fileset;
    }


    /**
     * Adds the next file to the fileset and returns it, for writers that write the file
     * themselves.
     */
    public File getNextFile() {
        int number = fileset.size();
        return fileset.add( prefix + ( number == 0 ? "" : "_" + number ) + suffix );
    }


    /**
     * The stream of the file being written; the first call after a finished file opens the next
     * file and writes the header into it.
     */
    public OutputStream getCurrentOutputStream() throws IOException {
        if ( currentOutputStream == null ) {
            File file = getNextFile();
            currentOutputStream = new BufferedOutputStream( new FileOutputStream( file ) );
            if ( header != null && header.length() > 0 ) {
                currentOutputStream.write( header.getBytes() );
            }
        }
        return currentOutputStream;
    }


    /**
     * Writes the footer and closes the file being written. Nothing happens if no file is open.
     * The stream may have been closed by its writer already; the footer is then left out.
     */
    public void finishFile() throws IOException {
        if ( currentOutputStream == null ) {
            return;
        }
        try {
            if ( footer != null && footer.length() > 0 ) {
                currentOutputStream.write( footer.getBytes() );
            }
            currentOutputStream.close();
        }
        catch ( IOException ex ) {
            // already closed by the writer that used it
        }
        finally {
            currentOutputStream = null;
        }
    }

}
