package com.cyteto.v20.format.writer;

import com.cyteto.v20.format.FormatterException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.apache.log4j.Logger;

/** This class is a Writer that writes to output streams or writers.
 * <p>To use an output stream, pass
 * it on instantiation. It will be wrapped
 * in a PrintWriter, using a charset
 * encoding (or the default system-encoding) to write
 * characters. In order to provide more comftable ways
 * and to encapsulate the I/O logic, I/O methods and
 * the instantiation are wrapped in the open method.
 *
 */
public abstract class IOWriter extends AbstractWriter {

	/** The output stream to be used. A PrintWriter is used on top of it,
	 * with the given charset if it is available. */
	protected OutputStream stream;

	/** This Writer is used for IO writing. */
	protected Writer writer;

	/** This PrintWriter is a wrapper on an underlying stream.
	 * It uses the encoding to write extended character sets. */
	protected PrintWriter out;


	/** The constructor does some basic tasks. Means we prepare the output
	 * and try to get the CharSet. All this is done by the <tt>open</tt>
	 * method. */
	public IOWriter(OutputStream out, String charset) {
		// Constructors use the private open methods, so subclass overrides play no part in
		// opening.
		open(out, charset);
	}


	/** The constructor does some basic tasks. Means we prepare the output
	 * and try to get the CharSet. All this is done by the <tt>open</tt>
	 * method. */
	public IOWriter(OutputStream out) {
		open(out, null);
	}


	/** The constructor does some basic tasks. Means we prepare the output
	 * and try to get the CharSet. All this is done by the <tt>open</tt>
	 * method. */
	public IOWriter(Writer writer) {
		open(writer);
	}


	/** Takes an OutputStream and creates a PrintWriter for output */
	private void open(OutputStream stream, String charset) {
		this.stream = stream;

		// find encoding
		if( charset!=null ) {

			try {
				out = new PrintWriter(new OutputStreamWriter(stream, charset));
			} catch(UnsupportedEncodingException e) {
				// An unknown charset silently falls back to the platform default encoding.
				out = new PrintWriter(new OutputStreamWriter(stream));
			}

		} else {
			// create the PrintWriter on the OutputStream
			out = new PrintWriter(new OutputStreamWriter(stream));
		}
	}


	/** Open this writer. This method prepares a PrintWriter to do
	 * the output. */
	private void open(Writer writer) {
		// In this branch stream stays null, which is why flush() and close() check both fields for
		// null.
		this.writer = writer;
		out = new PrintWriter(writer);
	}


	/** Flushes this stream */
	public void flush() {
		try {
			// out is flushed first so that buffered characters reach the underlying stream or
			// writer before it is flushed.
			out.flush();
			if(stream!=null) stream.flush();
			if(writer!=null) writer.flush();
		} catch(IOException ex) {
			Logger.getLogger("bsm.format").error(ex.getMessage(), ex);
		}
	}


	public void close() throws FormatterException {
		// Open tokens are closed first, so their close hooks can still write before the stream is
		// closed. I/O errors are only logged.
		super.close();
		try {
			out.flush();
			if(stream!=null) stream.close();
			if(writer!=null) writer.close();
		} catch(IOException ex) {
			Logger.getLogger("bsm.format").error(ex.getMessage(), ex);
		}
	}


    /**
     * Can be overwritten to write an updated header.
     */
    public void fixHeader() {
        // does nothing here.
    }

}
