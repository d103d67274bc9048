/*
 * Fans out one token stream to several writers: each write and close call goes to every wrapped
 * writer in turn, in list order.
 */
package com.cyteto.v20.format.writer;

import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.NestedToken;
import com.cyteto.v20.format.Token;
import com.cyteto.v20.format.Writer;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes to multiple writers
 */
public class MultiformatWriter implements Writer {

	private final List<Writer> writers = new ArrayList<>();


	public MultiformatWriter( List<Writer> writers ) {
		this.writers.addAll( writers );
	}


	@Override
	public void close( NestedToken post ) throws FormatterException {
		for( Writer writer : writers ) {
			writer.close( post );
		}
	}


	@Override
	public void write( Token t ) throws FormatterException {
		// If one writer throws, the loop stops and the writers after it do not receive this token.
		for( Writer writer : writers ) {
			writer.write( t );
		}
	}

}
