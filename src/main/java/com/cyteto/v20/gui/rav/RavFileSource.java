package com.cyteto.v20.gui.rav;

import java.io.Reader;

/**
 * Source of the text of a rav file (a rapid view layout), read once by the parser.
 */
public class RavFileSource {

	private final Reader reader;

	public RavFileSource(Reader reader) {
		this.reader = reader;
	}

	public Reader getReader() {
		return reader;
	}
}
