/*
 * Command line entry point that reads the first argument as a module name and passes the remaining
 * arguments to that module's own main. Only the xml module is recognised; any other name prints
 * usage text.
 */
package com.cyteto.v20;

import com.cyteto.v20.util.xml.cli.MainXml;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.cli.ParseException;
import org.xml.sax.SAXException;

/**
 * 
 * This is the main entry point to the commandline utility.
 * 
 * 
 * Run
 * 
 * java -classpath . com.cyteto.v20.Main
 * 
 * for usage info
 *
 */
public class Main {
	
	
	public static void main(String... args)
		throws
			FileNotFoundException,
			SAXException, IOException, ParserConfigurationException, ParseException {
		
		// Missing arguments print usage and return normally, so the process exit code does not
		// signal the error.
		if (args == null || args.length < 1) {
			usage("Argument required");
			return;
		}
		
		String module = args[0];
		
		if (module.equals("xml")) {
			MainXml.main(getModuleArgs(args));
			return;
		}
		
		usage("Unknown module " + module);
		
	}
	

	
	private static String [] getModuleArgs(String [] args) {
		// Copies all but the first element, e.g. [xml, -in, a.xml] becomes [-in, a.xml]; main
		// calls this only after checking that there is at least one argument, since an empty array
		// would give a negative size.
		String [] moduleArgs = new String[args.length-1];
		for( int i=0; i<moduleArgs.length; i++ ) {
			moduleArgs[i] = args[i+1];
		}
		return moduleArgs;
	}
	
	
	private static void usage(String message) {
		if (J.notEmpty(message)) {
			pr(message);
			pr("");
		}
		pr("BSM command line interface");
		pr("usage");
		pr("");
		pr("xml ............. xml processing");
	}
	
	private static void pr(String string) {
		System.out.println(string);
	}
	
	
}
