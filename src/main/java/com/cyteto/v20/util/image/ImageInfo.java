package com.cyteto.v20.util.image;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the format and dimensions of an image from the start of its data, without decoding the
 * pixels. Every format with an ImageIO reader (GIF, PNG, JPEG, BMP, ...) is recognised.
 */
public class ImageInfo {

	private InputStream input;
	private int width = -1;
	private int height = -1;


	public void setInput( InputStream input ) {
		this.input = input;
	}


	/**
	 * Reads the header of the input set before and closes it.
	 *
	 * @return true if the format was recognised and the dimensions could be read
	 */
	public boolean check() {
		width = -1;
		height = -1;
		if ( input == null ) {
			return false;
		}
		try ( InputStream in = input; ImageInputStream stream = ImageIO.createImageInputStream( in ) ) {
			if ( stream == null ) {
				return false;
			}
			Iterator<ImageReader> readers = ImageIO.getImageReaders( stream );
			if ( !readers.hasNext() ) {
				return false;
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput( stream, true, true );
				width = reader.getWidth( 0 );
				height = reader.getHeight( 0 );
			} finally {
				reader.dispose();
			}
			return true;
		} catch ( IOException ex ) {
			return false;
		}
	}


	public int getWidth() {
		return width;
	}


	public int getHeight() {
		return height;
	}

}
