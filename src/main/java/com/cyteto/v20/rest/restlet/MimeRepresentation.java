/*
 * Sends binary content produced by a CanCreateMimeTypeData object as an inline file. The
 * constructor calls createData once and copies the media type, file name, size and creation date
 * from the resulting MimeTypeData onto the representation. Stream reads then go through getStream,
 * which returns whatever input stream that data supplies.
 */
package com.cyteto.v20.rest.restlet;

import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.pojo.CanCreateMimeTypeData;
import com.cyteto.v20.pojo.MimeTypeData;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Date;

import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

/**
 * Sends out a file (any mime type) out.
 *
 */
public class MimeRepresentation extends Representation {


	private MimeTypeData mimeData;
	private long size;

	public MimeRepresentation(
		CanCreateMimeTypeData mimeCreator,
		Application application
	) throws Exception {

		// The media type starts as ALL and is replaced a few lines later, once the real mime type
		// is known from the data.
		super( MediaType.ALL );

		mimeData = mimeCreator.createData(application);

		setModificationDate( mimeData.getCreatedDate() );
		// The expiration is the construction time, so the content counts as already expired when
		// it is sent.
		setExpirationDate( new Date() );
		setMediaType(MediaType.valueOf(mimeData.getMimeType() ));
		Disposition disposition = new Disposition();
		// An inline disposition with a file name lets a client display the content and still offer
		// that name when saving it.
		disposition.setType("inline");
		disposition.setFilename(mimeData.getFileName());
		setDisposition(disposition);
		// The size is cached here and reported by getSize.
		size = mimeData.getSize();
	}


	@Override
	public FileChannel getChannel() throws IOException {
		return null;
	}

	@Override
	public Reader getReader() throws IOException {
		return null;
	}

	@Override
	public long getSize() {
		return size;
	}




	@Override
	public InputStream getStream() throws IOException {
		return mimeData.getInputStream();
	}


	@Override
	public String getText() throws IOException {
		// Decodes the whole data stream using the representation's character set.
		return CharStreams.toString(new InputStreamReader(getStream(), getCharacterSet().toCharset()));
	}




	@Override
	public void write(OutputStream outputStream) throws IOException {
		// Copies every byte of the data stream to the output and then closes the input stream.
		InputStream is = getStream();
		ByteStreams.copy(is, outputStream);
		is.close();
	}




	@Override
	public void write(WritableByteChannel wbc) throws IOException {

	}

	@Override
	public void write(Writer writer) throws IOException {

	}

}
