package com.cyteto.v20.report.brd;

import com.cyteto.v20.util.FileUtils;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Writes a BRD file (the rows of a list report as XML) row by row: first a header, then each row
 * once it is complete, i.e. when the next one is started or the writer is closed.
 */
public class BrdWriter extends BrdInOut {

    private final ObjectOutputStream out;

    private BrdRow currentRow;


    /**
     * Writes the header.
     * 
     * @param documentCount the number of documents of the report
     */
    public BrdWriter( OutputStream outputStream, int documentCount ) throws IOException {
        out = createXStream().createObjectOutputStream( FileUtils.createWriter( outputStream, charset ), "Brd" );
        out.writeObject( new BrdHeader( documentCount ) );
    }


    /**
     * The row being written; one is started if there is none.
     */
    public BrdRow currentRow() {
        if ( currentRow == null ) {
            currentRow = new BrdRow();
        }
        return currentRow;
    }


    /**
     * Writes the current row and starts a new one with the next currentRow call.
     */
    public void newLine() throws IOException {
        if ( currentRow != null ) {
            out.writeObject( currentRow );
            currentRow = null;
        }
    }


    /**
     * Writes the current row and closes the file.
     */
    public void close() throws IOException {
        newLine();
        out.close();
    }

}
