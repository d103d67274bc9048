/*
 * Replays a chameleon token stream into another writer. Tokens are written as they arrive, and
 * nested tokens that are not SimpleTokens are pushed onto a stack. Each Closer pops the stack down
 * to the nearest token with a matching simple class name and then asks the writer to close that
 * token. The file-based overload builds a writer for the format via FormatingReport and writes
 * into the target file.
 */
package com.cyteto.v20.format.writer.chameleon;

import com.cyteto.v20.J;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.NestedToken;
import com.cyteto.v20.format.SimpleToken;
import com.cyteto.v20.format.Token;
import com.cyteto.v20.format.writer.IOWriter;
import com.cyteto.v20.format.writer.WriterConfiguration;
import com.cyteto.v20.format.writer.WriterFileFormat;
import com.cyteto.v20.locale.encoding.EncodingManager;
import com.cyteto.v20.report.FormatingReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Stack;

public class Transformer {
	
	
	
	public static void transform(
			final ChameleonReader reader,
			final WriterFileFormat format,
			final File targetFile,
			final EncodingManager encodingManager ) throws IOException, FormatterException {
		
		WriterConfiguration writerConfiguration = reader.getConfiguration();
		
		OutputStream outputStream = new FileOutputStream( targetFile );
		
		IOWriter writer = FormatingReport.createWriter( format, outputStream, writerConfiguration, null, encodingManager );
		
		transform( reader, writer );
		
	}
	
	
	public static void transform(
			final ChameleonReader reader,
			final IOWriter writer ) throws FormatterException {
		
		Stack<NestedToken> hierarchy = new Stack<>();
		
		while ( reader.hasNext() ) {
			
			Token token = reader.next();
			
			if ( token instanceof Closer ) {
				
				// close
				
				String nestedTokenType = ( ( Closer ) token ).getNestedTokenType();
				
				NestedToken nestedToken = null;
				
				// Pop until a token of the closed type is found; tokens above it are discarded.
				while ( !hierarchy.isEmpty() ) {
					
					nestedToken = hierarchy.pop();
					
					// Example: with Document, Table, Cell on the stack and a Closer for Table,
					// Cell is popped and dropped without a writer close, then Table is closed and
					// Document stays open.
					if ( J.equal( nestedTokenType, nestedToken.getClass().getSimpleName() ) ) {
						
						break;
						
					} else {
						
						nestedToken = null;
						
					};
					
				}
				
				// Null here means the stack was emptied without a match, so the transform fails.
				if ( nestedToken == null ) {
					
					throw new FormatterException( "Cannot close token of type '" + nestedTokenType + "' because if was not opened." );
					
				};
				
				writer.close( nestedToken );
				
			} else {
				
				// write
				
				writer.write( token );
				
				// SimpleToken instances are written but never tracked, so a Closer naming their
				// type cannot match them.
				if ( ( token instanceof NestedToken )
						&& !( token instanceof SimpleToken ) ) {
					
					hierarchy.push( ( NestedToken ) token );
					
				};
				
			};
			
		};
		
		// The writer is flushed and closed here, so callers must not use it after this returns.
		writer.flush();
		
		writer.close();
		
	}
	

}
