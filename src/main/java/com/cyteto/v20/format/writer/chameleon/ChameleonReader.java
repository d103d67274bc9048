/*
 * Reads back a stream written by ChameleonWriter, in which the WriterConfiguration comes first and
 * Token objects follow. The constructor consumes the configuration, and the Iterator methods then
 * hand out the tokens one at a time. hasNext reads one object ahead and caches it in next.
 */
package com.cyteto.v20.format.writer.chameleon;

import com.cyteto.v20.format.Token;
import com.cyteto.v20.format.writer.WriterConfiguration;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.util.Iterator;

public class ChameleonReader implements Iterator<Token> {
	
	
	private final ObjectInputStream oin;
	
	private final WriterConfiguration configuration;
	
	private Token next;
	
	private boolean eof = false;
	

	public ChameleonReader(
			final InputStream inputStream ) throws IOException {

		XStream xstream = ChameleonStream.createXStreamForChameleon();
	
		Reader in = new InputStreamReader( inputStream, ChameleonStream.charset );
		
		oin = xstream.createObjectInputStream( in );
		
		try {
		
		configuration = ( WriterConfiguration ) oin.readObject();
		
		} catch ( ClassNotFoundException ex ) {
			
			// Wrapped so callers deal only with IOException.
			throw new IOException( ex );
			
		};
		
	}	
	
	
	@Override
	public boolean hasNext() {
		
		if ( next == null ) {
			
			try {
			
				next = ( Token ) oin.readObject();
			
			} catch ( Exception ex ) {
				
				// Any exception, including the normal end-of-stream signal or a failed cast, is
				// treated as end of input and ends iteration for good.
				eof = true;				
				
			};
		
		};
		
		return !eof;
		
	}
	
	
	@Override
	public Token next() {
		
		// Lets next be called without a prior hasNext; once input has ended it returns null.
		if ( !eof && next == null ) {
			
			hasNext();
			
		};
		
		Token nextToken = next;
		next = null;
		return nextToken;
		
	}
	
	
	@Override
	public void remove() {

		throw new UnsupportedOperationException();
		
	}
	
	
	public void close() {
		
		try { oin.close(); } catch ( IOException e ) {};
		
	}


	public WriterConfiguration getConfiguration() {
	
		return configuration;
		
	}
	

}
