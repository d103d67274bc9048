package com.cyteto.v20.tablestream.tsfile;

import com.cyteto.v20.tablestream.FileWriter;
import com.cyteto.v20.tablestream.Row;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes rows to a table stream file: serialized rows followed by a null as end mark. One writer
 * can write several files one after the other, each opened with open(File).
 */
public class TSWriter
			implements FileWriter
{

	private ObjectOutputStream out;


	@Override
	public void open( File file ) throws IOException {
		out = new ObjectOutputStream( new BufferedOutputStream( new FileOutputStream( file ) ) );
	}


	@Override
	public void write( Row row ) throws IOException {
		out.writeObject( row );
		// Forget the written objects, so a long file does not keep all rows in memory.
		out.reset();
	}


	@Override
	public void close() throws IOException {
		if( out != null ) {
			out.writeObject( null );
			out.close();
			out = null;
		}
	}

}
