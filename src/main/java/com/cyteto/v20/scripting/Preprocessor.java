package com.cyteto.v20.scripting;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a script line by line and selects the part that is to run. A script file may hold
 * several targets, each starting with a line "//#name"; "tools.js#main" runs target "main".
 * Lines before the first target line are shared and always delivered. Without a target, every
 * line is delivered, target lines included as comments.
 */
public class Preprocessor {

	private static final String TARGET_MARK = "//#";

	private final BufferedReader reader;
	private final String target;

	/**
	 * Name of the target the current line belongs to, null for the shared lines at the top.
	 */
	private String currentTarget;

	public Preprocessor (InputStream in, String target) {
		this.reader = new BufferedReader (new InputStreamReader (in));
		this.target = target != null && target.trim ().length () > 0 ? target.trim () : null;
	}

	/**
	 * The next line to run, or null at the end of the script, when the stream is closed.
	 */
	public String next () throws IOException {
		for (String line = reader.readLine (); line != null; line = reader.readLine ()) {
			String trimmed = line.trim ();
			if (trimmed.startsWith (TARGET_MARK)) {
				currentTarget = trimmed.substring (TARGET_MARK.length ()).trim ();
				if (target == null) return line;
				continue;
			}
			if (target == null || currentTarget == null || currentTarget.equals (target)) return line;
		}
		reader.close ();
		return null;
	}
}
