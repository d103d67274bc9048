package com.cyteto.v20.util;

/**
 * A mutable boolean, e.g. handed to a script that sets <code>value</code> for the caller to read.
 */
public class Bool {

	public boolean value;


	public Bool( boolean value ) {
		this.value = value;
	}

}
