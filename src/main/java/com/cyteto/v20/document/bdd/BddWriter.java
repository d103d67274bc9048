/*
 * Writes a BDD stream: an XML declaration, then an XStream object stream rooted at BsmDocumentData
 * that holds the header, the head row and one row object per line. Callers fill currentRow, call
 * newLine to emit it, and finish with close.
 */
package com.cyteto.v20.document.bdd;

import com.cyteto.v20.util.xml.XStreamFile;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Data node XML file.
 */
public class BddWriter extends BddInOut {
	
	
	private Writer writer;
	private ObjectOutputStream oout;
	private BddRow currentRow;
	
	
	
	public BddWriter(
		OutputStream out,
		int rowCount,
		String datastoreName,
		String documentType,
		BddHeadRow headFrow ) throws IOException {
		writer = new OutputStreamWriter( out, charset );
		XStreamFile.writeXmlHeader(writer, charset);
		// Flushed so the declaration reaches the output before the object stream writes its root
		// element.
		writer.flush();
		XStream xStream = createXStream();
		oout = xStream.createObjectOutputStream(writer, "BsmDocumentData" );
		BddFileIno bddHeader = new BddFileIno();
		bddHeader.rowCount = rowCount;
		bddHeader.datastoreName = datastoreName;
		bddHeader.documentType = documentType;
		oout.writeObject(bddHeader);
		oout.writeObject(headFrow);
	}
	
	
	
	public BddRow currentRow(){
		if ( currentRow == null ) {
			// Created on first use, so a newLine with no currentRow call in between writes
			// nothing.
			currentRow = new BddRow();   
		}
		return currentRow;
	}


	
	public void newLine() throws IOException {
		if ( currentRow != null ) {
			write( currentRow );
		}
		currentRow = null;
	}
	
	
	
	public void close() throws IOException {
		// Emits any row still pending before closing the object stream.
		newLine();
		oout.close();
	}

	
	
	public void write( BddRow currentRow )
	    throws IOException {
	    oout.writeObject(currentRow);
    }

	
	
}
