package com.cyteto.v20.application;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;

/**
 * Simple main class for application to run from command line interface.
 * 
 * 
 */

public class Main {

	
	public static void main (String... args) throws MalformedURLException {

		// Each pass builds a class loader over the working directory that delegates to this
		// class's loader. The loop has no exit.
		while (true) {
			System.out.println ("Enter command");
			
			URL[] urls = Collections.singletonList (new File (".").toURI ().toURL ()).toArray (new URL[0]); 

			new URLClassLoader (urls, Main.class.getClassLoader ()); 
			
		}
		
	}
	
}
