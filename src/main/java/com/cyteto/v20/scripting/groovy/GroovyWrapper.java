package com.cyteto.v20.scripting.groovy;

import com.cyteto.v20.BSM;
import com.cyteto.v20.scripting.ScriptUtils;
import com.cyteto.v20.scripting.bsh.ContextParameters;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Makes it easy and clean to distinguish Groovy scripts according to their implementation
 * (using a constructor or using global variables).
 *
 */
public class GroovyWrapper {

	/**
	 * All three fields are set once in the constructor and never changed.
	 */
	private Class<?> scriptClass;
	private Constructor<?> standardConstructor;
	private String groovyCode;


	/**
	 * Create a new Groovy wrapper from a piece of Groovy code (script).
	 *
	 * @param groovyCode A Groovy script
	 */

	public GroovyWrapper ( String groovyCode ) {
		// The default shell has an empty binding and the standard imports, so names resolve as in
		// GroovyUtils.eval.
		this ( createGroovyShell(), groovyCode );
	}

	/**
	 * Create a shell the Groovy code gets compiled in.
	 *
	 * @return A shell using the standard imports
	 */

	private static GroovyShell createGroovyShell() {
		Binding binding = new Binding();
		return new GroovyShell ( binding, GroovyUtils.createStandardImports() );
	}

	/**
	 * Create a new Groovy wrapper from a piece of Groovy code (script).
	 *
	 * @param shell A shell the code gets compiled in
	 * @param groovyCode A Groovy script
	 */
	public GroovyWrapper ( GroovyShell shell, String groovyCode ) {
		this.groovyCode = groovyCode;
		// Throws CompilationFailedException for bad code, so no wrapper exists for a script that
		// does not compile.
		scriptClass = shell.getClassLoader().parseClass ( groovyCode );
		// Null means the script has no constructor taking a ContextParameters; run and
		// hasStandardConstructor both depend on that.
		standardConstructor = ScriptUtils.getStandardConstructor ( scriptClass );
	}

	/**
	 * Execute the Groovy code. Depending on whether the code uses global variables, or
	 * a constructor, context parameters are passed accordingly.
	 * If the code defines a standard constructor (taking a ContextParameters object),
	 * than the context will be passed as a parameter.<br>
	 * <br>
	 * In all other cases, these context parameters get passed to the code:
	 * <ul>
	 *   <li>out</li>
	 *   <li>application</li>
	 *   <li>context</li>
	 *   <li>contextParameters</li>
	 *   <li>BSM</li>
	 * </ul>
	 *
	 * @param contextParameters
	 * @return In case of a constructor - the context parameters;<br>
	 * In case of global variables - the result of the script.
	 * @throws InstantiationException If the script class cannot be instantiated.
	 * @throws IllegalAccessException If the Groovy constructor is not accessible.
	 * @throws IllegalArgumentException If the Groovy constructor does not accept the parameters.
	 * @throws InvocationTargetException If the Groovy constructor produces an exception.
	 */

	public Object run ( ContextParameters contextParameters )
		throws InstantiationException, IllegalAccessException, IllegalArgumentException,
		InvocationTargetException {
		if ( standardConstructor != null ) {
			// The new instance is dropped; the script can only hand back results through
			// contextParameters, which is why that object is returned.
			standardConstructor.newInstance ( contextParameters );
			return contextParameters;
		} else {
			// The class parsed in the constructor is not used here: the source is compiled again
			// on every call.
			Map<String, Object> context = new HashMap<String, Object>();
			context.put ( "context", context );
			context.put ( "application", contextParameters.getApplication() );
			context.put ( "out", contextParameters.out() );
			context.put ( "contextParameters", contextParameters );
			// A fresh BSM is made for each run, so nothing stored in it carries over between runs.
			context.put ( "BSM", new BSM() );
			return GroovyUtils.eval ( groovyCode, context );
		}
	}

	/**
	 * Has this Groovy code wrapper a standard constructor? (taking only a ContextParameters
	 * object as parameter).
	 *
	 * @return true if there is a standard constructor, false otherwise.
	 */

	public boolean hasStandardConstructor() {
		return standardConstructor != null;
	}

}
