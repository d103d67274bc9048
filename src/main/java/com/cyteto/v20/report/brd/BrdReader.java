package com.cyteto.v20.report.brd;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Reads the rows of a BRD file one by one, as BrdWriter wrote them. The file is closed when the
 * last row has been read.
 */
public class BrdReader extends BrdInOut implements Iterator<BrdRow> {

    private ObjectInputStream in;

    private BrdRow nextRow;


    /**
     * Opens the file and reads its header.
     */
    public BrdReader( File file ) throws IOException, ClassNotFoundException {
        in = createXStream().createObjectInputStream( new InputStreamReader( new FileInputStream( file ), charset ) );
        Object header = in.readObject();
        if ( ! ( header instanceof BrdHeader ) ) {
            in.close();
            throw new IOException( "Not a BRD file: " + file );
        }
        readAhead();
    }


    private void readAhead() throws IOException, ClassNotFoundException {
        nextRow = null;
        if ( in == null ) {
            return;
        }
        try {
            nextRow = (BrdRow) in.readObject();
        }
        catch ( EOFException ex ) {
            in.close();
            in = null;
        }
    }


    @Override
    public boolean hasNext() {
        return nextRow != null;
    }


    @Override
    public BrdRow next() {
        if ( nextRow == null ) {
            throw new NoSuchElementException();
        }
        BrdRow row = nextRow;
        try {
            readAhead();
        }
        catch ( IOException | ClassNotFoundException ex ) {
            throw new IllegalStateException( "Cannot read BRD file", ex );
        }
        return row;
    }


    /**
     * The file is read only.
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException( "BRD files are read only" );
    }

}
