package com.cyteto.v20.application;

import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Database of available contexts. Each context is registered
 * under a certain name. The context decides itself, if it has to be
 * executed or not.
 * <p>
 * The context contains either simple text, which is placed as it is
 * into the report, or processing rules. For the latter ones,
 * a small script language will be established which enumerates
 * rules and compares database values and field value and
 * creates text depending on that.
 * 
 */

public class ContextManager implements 

	ApplicationComponent,
	Serializable {

	
	private static final long serialVersionUID = 1L;
	
	
	
	protected Application application;
	
	
	protected Map<String, Context> contexts = new HashMap<String, Context> ();
	
	
	public ContextManager (
			Application application) {
		
		this.application = application;
		
	}
	
	
	/**
	 * Registers the context under its own name. A later context with the same name replaces the
	 * earlier one.
	 */
	public void addContext (Context context) {
		
		contexts.put (context.getName (), context);
		
	}
	
	
	/**
	 * Lets the registered name differ from context.getName().
	 */
	public void addContext (
			String name,
			Context context) {
				
		contexts.put (name, context);
		
	}
	
	
	/**
	 * Returns a previously registered context.
	 * 
	 * @param name Name of the context.
	 * @return Context or null, if not found
	 */
	
	public Context getContext (String name) {
		
		return contexts.get (name);
		
	}
	
	
	/**
	 * If the code yields no context (null, starting with '@', or an unloadable "pico:" class),
	 * nothing is registered.
	 */
	public void addContext (
			String name, String code) {
		
		Context context = createContext (application, name, code);
		if (context != null)
			addContext (context);
		
	}

	
	/**
	 * Chooses the context type by a case-insensitive prefix after trimming, e.g. "simple:Hello"
	 * gives a SimpleContext with "Hello". Text with no known prefix becomes a scripted context.
	 */
	public static Context createContext (
			Application application,
			String name,
			String code) {
		
		if (code == null)
			return null;
		
		// This check runs before trimming, so " @x" is not caught here and ends up as a scripted
		// context.
		if (code.startsWith ("@")) {
			// codes starting with '@' are not handled here
			return null;
			
		}
		
		Context result;

		code = code.trim ();
		
		if (code.toLowerCase ().startsWith ("simple:")) {
			
			result = new SimpleContext (name, StringUtils.after (code, "simple:"));
			
		} else if (code.toLowerCase ().startsWith ("boolean:")) {
			
			String after = StringUtils.after (code, "boolean:");
			
			boolean value = Value.toBoolean (after);
			
			result = new BooleanContext (name, value);
			
		} else if (code.toLowerCase ().startsWith ("context:")) {
			
			result = new ReferencedContext (name, StringUtils.after (code, "context:"));
			
		} else if (code.toLowerCase ().startsWith ("module:")) {
			
			result = new ModuleContext (name, StringUtils.after (code, "module:"));
			
		} else if (code.toLowerCase ().startsWith ("condition:")) {
			
			result = new ConditionContext (name, StringUtils.after (code, "condition:"));
		
		} else if (code.toLowerCase ().startsWith ("pico:")) {
					
			result = null;
			
			// "pico:" names an application component. If it cannot be found or loaded, the error
			// is logged and null is returned.
			String className = StringUtils.after (code.trim (), "pico:");
			try {
				
				result = (Context)application.getComponentOfName (className);
				if (result == null)
					BsmLogger.logger.error ("Cannot load context class '" + className + "'");
				
			} catch (ClassNotFoundException ex) {
				BsmLogger.logger.error ("Cannot load context class '" + className + "'", ex);
				
			}
		
		} else {
			
			result = new ScriptedContext (name, code);
			
		}
		
		return result;

	}
		
}
