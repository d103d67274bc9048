package com.cyteto.v20.tablestream.tsfile;

import com.cyteto.v20.tablestream.Row;
import com.cyteto.v20.tablestream.TableReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the rows of a file written by TSWriter.
 */
public class TSReader
			implements TableReader
{

	private ObjectInputStream in;


	public TSReader( File file ) throws IOException {
		in = new ObjectInputStream( new BufferedInputStream( new FileInputStream( file ) ) );
	}


	/**
	 * The next row, or null at the end of the file.
	 */
	@Override
	public Row next() {
		if( in == null ) {
			return null;
		}
		try {
			return (Row) in.readObject();
		}
		catch( IOException | ClassNotFoundException ex ) {
			throw new RuntimeException( "Cannot read table stream row", ex );
		}
	}


	@Override
	public void close() {
		if( in != null ) {
			try {
				in.close();
			}
			catch( IOException ex ) {
				// nothing left to read
			}
			in = null;
		}
	}

}
