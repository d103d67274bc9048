package com.cyteto.v20.ant;

import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.Task;

/**
 * Replaces a token in a property file by a list of entries, built from
 * keys and values.
 * 
 * Example:
 * 
 * <taskdef name="aggrprop" classname="com.cyteto.v20.ant.PropertyListTask" />
 * 
 *  <aggrprop 
 *  	token="proxies" 
 *    keys="p0,p1,p3"
 *    values="203.0.113.4:5678,203.0.113.5:6789"
 *    targetfile="bla/target/file.properties" />
 * 
 * Each occurrence of @proxies@ is replaced by one "key = value" line per
 * entry of the longer list, each line starting with the text that preceded
 * the symbol on its line. The result is written back to the target file.
 */
public class PropertyListTask extends Task {

	
	private static final String SEP = "@";

	static {
		System.setProperty ( "jdk.xml.elementAttributeLimit", "10000" );
	}

	private String token;
	/**
	 * Empty defaults let isValid and createReplacement check sizes without null tests.
	 */
	private List<String> values = Collections.emptyList ();
	private List<String> keys = Collections.emptyList ();
	private File targetfile = new File ( "" );


	@Override
	public void execute () throws BuildException {

		// With no values or no existing target file, the task returns without changing anything
		// and without failing.
		if ( !isValid () ) {
			return;
		}

		try {

			String content = FileUtils.readFileToString ( targetfile.getAbsoluteFile () );

			// Group 1 captures the text before the symbol on its line, stopping at a newline or
			// another @, so it can be repeated on each generated line. The token goes in unquoted,
			// so regex characters in it act as pattern syntax.
			Pattern pattern = Pattern.compile ("([^" + SEP + "\\n]*)" + SEP + token + SEP, Pattern.MULTILINE);
			Matcher matcher = pattern.matcher (content);

			int last = 0;
			StringBuilder result = new StringBuilder ();
	    while ( matcher.find () ) {
	        String prefix = matcher.group (1);
	        String replacement = createReplacement (prefix);
	        // Copies the text between matches. The prefix belongs to the match and is written
	        // again by the replacement.
	        result.append (content, last, matcher.start ());
	        result.append (replacement);
	        last = matcher.end ();
	    }

	    result.append ( content.substring (last) );

			FileUtils.write ( targetfile, result.toString () );

		} catch ( IOException ex ) {
			// I/O errors are printed and then ignored, so the build carries on.
			ex.printStackTrace ();
		}

	}

	private boolean isValid () {
		return token.isEmpty () == false &&
				values.isEmpty () == false &&
				targetfile.exists ();
	}

	private String createReplacement ( String prefix ) {
		if ( prefix == null ) {
			prefix = "";
		}

		// The longer list sets the number of lines, and the shorter one wraps around by modulo.
		// With keys p0,p1,p3 and two values there are three lines, and p3 gets the first value
		// again.
		List<String> larger = values.size () >= keys.size () ? values : keys;
		StringBuilder result = new StringBuilder ();
		for ( int i = 0; i < larger.size (); i++ ) {
			// Lines are joined with "\n" and there is no trailing newline, so any text after the
			// symbol stays on the last line.
			if ( i != 0 ) {
				result.append ( "\n" );
			}
			result.append ( prefix );
			// With no keys, each line reads "prefix = value".
			if ( !keys.isEmpty () ) {
				result.append ( keys.get ( i % keys.size () ) );
			}
			result.append ( " = " );
			if ( !values.isEmpty () ) {
				result.append ( values.get ( i % values.size () ) );
			}
		}

		return result.toString ();
	}

	public void setToken ( String token ) {
		// Ant property references in the attribute are expanded before the value is stored.
		this.token = parse ( token );
	}

	public void setValues ( String values ) {
		values = parse ( values );
		this.values = StringUtils.parseList ( values, "," );
	}

	public void setKeys ( String keys ) {
		keys = parse ( keys );
		this.keys = StringUtils.parseList ( keys, "," );
	}

	public void setTargetfile ( String targetfile ) {
		targetfile = parse ( targetfile );
		this.targetfile = new File ( targetfile );
	}

	private String parse ( String property ) {
		PropertyHelper helper = PropertyHelper.getPropertyHelper ( getProject () );
		return helper.replaceProperties ( property );
	}

}
