package com.cyteto.bsmcommons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.cyteto.v20.util.FileUtils;

/**
 * Byte stream helpers.
 */
public class Bytes
{

	/**
	 * Copies everything from in to out. Neither stream is closed.
	 */
	public static void pipe( InputStream in, OutputStream out ) throws IOException
	{
		FileUtils.pipe( in, out );
	}

}
