/*
 * Serialises a token stream to XML through an XStream object stream. After an XML header it writes
 * the WriterConfiguration, then each written token, and for each closed nested token a Closer
 * marker naming its class. ChameleonReader depends on this order and reads the configuration in
 * its constructor before iterating the tokens.
 */
package com.cyteto.v20.format.writer.chameleon;

import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.NestedToken;
import com.cyteto.v20.format.Token;
import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.format.writer.WriterConfiguration;
import com.cyteto.v20.util.xml.XStreamFile;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class ChameleonWriter extends IOWriter {
	
	
	
	private final ObjectOutputStream oout;
	
	
	
	public ChameleonWriter( final OutputStream outputStream,
			final WriterConfiguration writerConfiguration ) throws IOException {

		super( outputStream, "UTF-8" );
		

		// The header is written and flushed before the object stream exists, so it lands in the
		// output ahead of the object stream's root element.
		XStreamFile.writeXmlHeader( out, ChameleonStream.charset );
		out.flush();
		
		XStream xStream = ChameleonStream.createXStreamForChameleon();
		
		// The object stream's root element is named Chameleon.
		oout = xStream.createObjectOutputStream( out, "Chameleon" );
		
		oout.writeObject( writerConfiguration );
		
	}
	

	@Override
	public void write(
			final Token token ) throws FormatterException {
		
		try {
		
			oout.writeObject( token );
			
		} catch ( IOException ex ) {
			
			throw new FormatterException( ex );
			
		};
		
	}
	
	
	@Override
	public void close(
			final NestedToken nestedToken ) throws FormatterException {
		
		try {
		
			oout.writeObject( new Closer( nestedToken ) );
			
		} catch ( IOException ex ) {
			
			throw new FormatterException( ex );
			
		};
		
	}
	
	
	@Override
	public void close() throws FormatterException {
		
		try {
			
			// The object stream is finished before the base writer closes, so its trailing output
			// reaches the underlying stream first.
			oout.flush();
			oout.close();
			
		} catch ( IOException ex ) {
			
			throw new FormatterException( ex );
			
		};
		
		super.close();
		
	}

}
