package com.cyteto.v20.scripting.groovy;

import com.cyteto.v20.J;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;
import org.codehaus.groovy.control.customizers.ImportCustomizer;

/**
 *
 * Utility methods for evaluating Groovy code.
 *
 */
public class GroovyUtils {

	/**
	 * Run a piece of Groovy Code without a context.
	 *
	 * @param groovyCode
	 * @return The result of the script execution.
	 * @throws CompilationFailedException
	 */
	public static Object eval ( String groovyCode )
		throws CompilationFailedException {
		// The cast is needed because a bare null would match both the Map and the
		// ContextParameters overloads and not compile.
		return eval ( groovyCode, (Map<String, Object>)null );
	}

	/**
	 * Run a piece of Groovy Code with a variable context.
	 *
	 * @param groovyCode
	 * @param context A map that holds variable names with their values that will be declared in
	 * the script.
	 * @return The result of the script execution.
	 * @throws CompilationFailedException
	 */

	public static Object eval ( String groovyCode, Map<String, Object> context )
		throws CompilationFailedException {
		// Every call gets a fresh binding and shell, so variables and classes defined by one
		// script are gone in the next call.
		Binding binding = createBinding ( context );
		// These are the same entries createBinding has already set, so the binding ends up with
		// the same values.
		if ( context != null ) {
			for ( String name : J.iterable ( context.keySet() ) ) {
				binding.setVariable ( name, context.get ( name ) );
			}
		}
		// Assignments the script makes to undeclared names go into the binding, not back into the
		// caller's map.
		GroovyShell shell = new GroovyShell ( binding, createStandardImports() );
		return shell.evaluate ( groovyCode );
	}

	/**
	 * Create a Groovy configuration for running scripts that imports the following packages:
	 *
	 * <ul>
	 *   <li>com.cyteto.v20</li>
	 *   <li>com.cyteto.v20.document</li>
	 *   <li>com.cyteto.v20.application</li>
	 *   <li>com.cyteto.v20.datastore</li>
	 *   <li>com.cyteto.v20.report</li>
	 *   <li>com.cyteto.v20.util</li>
	 * </ul>
	 *
	 * @return A configuration for running scripts in a context where the above packages are known.
	 */

	public static CompilerConfiguration createStandardImports() {

		// Star imports let scripts use the short class names of these packages without their own
		// import lines.
		ImportCustomizer customizer = new ImportCustomizer();
		customizer.addStarImports ( new String[] { "com.cyteto.v20" } );
		customizer.addStarImports ( new String[] { "com.cyteto.v20.document" } );
		customizer.addStarImports ( new String[] { "com.cyteto.v20.application" } );
		customizer.addStarImports ( new String[] { "com.cyteto.v20.datastore" } );
		customizer.addStarImports ( new String[] { "com.cyteto.v20.report" } );
		customizer.addStarImports ( new String[] { "com.cyteto.v20.util" } );
		// A new configuration is built on every call, so callers may change the returned one
		// without affecting others.
		CompilerConfiguration configuration = new CompilerConfiguration();
		configuration.addCompilationCustomizers ( new CompilationCustomizer[] { customizer } );

		return configuration;
	}

	/**
	 * Run a Groovy file without a context (script language bindings).
	 *
	 * @param groovyFile
	 * @return The output of the script execution.
	 * @throws CompilationFailedException
	 * @throws IOException If the file cannot be read.
	 */

	public static Object eval ( File groovyFile )
		throws CompilationFailedException, IOException {
		return eval ( groovyFile, null );
	}

	/**
	 * Run a Groovy file with a variable context.
	 *
	 * @param groovyFile
	 * @param context A map that holds variable names with their values that will be declared in
	 * the script.
	 * @return The output of the script execution.
	 * @throws CompilationFailedException
	 * @throws IOException If the file cannot be read.
	 */

	public static Object eval ( File groovyFile, Map<String, Object> context )
		throws CompilationFailedException, IOException {
		Binding binding = createBinding ( context );
		GroovyShell shell = new GroovyShell ( binding, createStandardImports() );
		return shell.evaluate ( groovyFile );
	}

	/**
	 * Create a new Binding.
	 *
	 * @param context Used to set variable names with their values that will be declared in
	 * the binding.
	 * @return The binding.
	 */

	public static Binding createBinding ( Map<String, Object> context ) {
		// A null context gives an empty binding; null values in the map are bound as null.
		Binding binding = new Binding();
		if ( context != null ) {
			for ( String name : J.iterable ( context.keySet() ) ) {
				binding.setVariable ( name, context.get ( name ) );
			}
		}
		return binding;
	}

	/**
	 * Run a piece of Groovy Code with a variable context described by ContextParameters.
	 *
	 * @param groovyCode
	 * @param contextParameters Defines the context and variables
	 * @return The result of the script execution.
	 * @throws CompilationFailedException
	 */

	public static Object eval ( String groovyCode, ContextParameters contextParameters ) {

		// The map holds itself under "context", so a script can reach every other entry through
		// that one name.
		Map<String, Object> context = new HashMap<String, Object>();
		context.put ( "context", context );
		// contextParameters must not be null, since it is read right away.
		context.put ( "application", contextParameters.getApplication() );
		context.put ( "out", contextParameters.out() );
		context.put ( "contextParameters", contextParameters );

		// Unlike GroovyWrapper.run, no "BSM" entry is bound here.
		return eval ( groovyCode, context );
	}

	/**
	 * Get the main method of an arbitrary class, and return null if there is no such main
	 * method.
	 *
	 * @param c
	 * @return The main method of an arbitrary class, or null.
	 */

	public static Method getMainMethod ( Class<?> c ) {
		try {
			// getMethod finds only public methods, including inherited ones; any other main gives
			// null.
			return c.getMethod ( "main", String[].class );
		} catch ( NoSuchMethodException ex ) {
			return null;
		}
	}

	/**
	 * Create a compilable Groovy wrapper for the given Groovy script code
	 * @param groovyCode A Groovy script
	 * @return A wrapper for this script
	 */

	public static GroovyWrapper compile ( String groovyCode ) {
		// The code is parsed now, so a CompilationFailedException comes from this call, not from
		// running the script later.
		return new GroovyWrapper ( groovyCode );
	}

}
