package com.cyteto.v20.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for external processes.
 */
public class SystemUtils {

	/**
	 * Reads the standard output and the error output of the process until both end, i.e. until the
	 * process closes them. Both streams are read at the same time, so a process that fills one of
	 * them does not block.
	 *
	 * @return the standard output followed by the error output
	 */
	public static String getAllOutput( Process process ) throws IOException, InterruptedException {
		final ByteArrayOutputStream errors = new ByteArrayOutputStream();
		final InputStream errorStream = process.getErrorStream();
		Thread errorReader = new Thread( "process error reader" ) {
			@Override
			public void run() {
				try {
					FileUtils.pipe( errorStream, errors );
				}
				catch( IOException ex ) {
					// The process ended its error output early; what was read is kept.
				}
			}
		};
		errorReader.start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		FileUtils.pipe( process.getInputStream(), output );
		errorReader.join();
		return output.toString() + errors.toString();
	}

}
