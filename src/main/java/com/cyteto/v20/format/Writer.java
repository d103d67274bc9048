package com.cyteto.v20.format;

/**
 * Receives format tokens. Nested tokens that are written stay open until they are closed with
 * close(NestedToken).
 */
public interface Writer {

	void write( Token t ) throws FormatterException;

	void close( NestedToken post ) throws FormatterException;

}
