/*
 * Reads a BDD stream as XML through XStream. The constructor reads the file header and the column
 * definitions at once, and the rows are then handed out one at a time as an Iterator. hasNext
 * reads ahead and buffers one row, next hands it out, and close releases the underlying object
 * stream.
 */
package com.cyteto.v20.document.bdd;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.util.Iterator;

/**
 * Reads stream containing table data (see {@link BddWriter}).
 */
public class BddReader extends BddInOut implements Iterator<BddRow> {
	
	
	
	private ObjectInputStream oin;
	private BddFileIno bddHeader;
	private BddHeadRow bddHeadRow;
	private boolean eof = false;
	private BddRow next;



	public BddReader( InputStream inputStream )
        throws IOException {
		
		XStream xstream = createXStream();
		Reader in = new InputStreamReader( inputStream, charset );
        oin = xstream.createObjectInputStream(in);

        try {
	        // The header and head row are read in the order the writer emits them; any other
	        // leading objects fail with a ClassCastException.
	        bddHeader = (BddFileIno)oin.readObject();
        } catch ( ClassNotFoundException ex ) {
        	throw new RuntimeException( ex );
        }
        
        try {
	        bddHeadRow = (BddHeadRow)oin.readObject();
        } catch ( ClassNotFoundException ex ) {
        	throw new RuntimeException( ex );
        }
	}


	
	public BddReader( File brdFile )
			throws FileNotFoundException, IOException {
		this(
			new FileInputStream(brdFile));
	}
	
	
	
	/**
	 * Returns the version of the format of this file.
	 */
	public int getVersion(){
		return bddHeader.version;
	}
	
	
	
	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	public boolean hasNext(){
		// Reads ahead only when no row is buffered, so repeated hasNext calls do not skip rows.
		if ( next == null ) {
			try {
				next = (BddRow) oin.readObject();			
			} catch ( Exception ex ) {
				// Any failure, including reaching the end of the stream, ends iteration; eof is
				// never reset afterwards.
				eof = true;
			}
		}
		return !eof;
	}


	
	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	public BddRow next(){
		// Returns the buffered row and clears it; without a prior hasNext call the result is null.
		BddRow nextRow = next;
		next = null;
		return nextRow;
	}


	
	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	public void remove(){
		throw new UnsupportedOperationException();
	}



	public int getRowCount() {
		return bddHeader.rowCount;
	}
	
	
	
	public void close(){
    	try {
			oin.close();
		} catch ( IOException e ) {
			// Ignored
		}
    }



	public BddFileIno getHeader() {
		return bddHeader;
	}



	public BddHeadRow getHeadRow() {
		return bddHeadRow;
	}
	
	
	
	/**
	 * Opens the whole stream just to read the header and head row, then closes it.
	 */
	public static BddFileIno readHeader( File bddFile )
		throws FileNotFoundException, IOException {
		BddReader bddReader = new BddReader( bddFile );
		BddFileIno header = bddReader.getHeader();
		bddReader.close();
		return header;
	}
	
	

}
