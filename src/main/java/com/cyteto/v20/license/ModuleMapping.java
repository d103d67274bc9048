package com.cyteto.v20.license;

import java.util.HashMap;
import java.util.Map;

/**
 * Static registry from module name to the feature it needs; registering a module again replaces
 * its earlier feature.
 */
public class ModuleMapping {


	private static Map<String, String> moduleFeatures = new HashMap<>();


	/**
	 * Register a module with same feature name.
	 *
	 * @param moduleName Name of module
	 */
	public static void register( String moduleName ) {
		register( moduleName, moduleName );
	}


	/**
	 * Register a module with the feature it requires.
	 *
	 * @param moduleName Name of module
	 * @param featureName The feature which is necessary for this module to work.
	 */
	public static void register( String moduleName, String featureName ) {
		moduleFeatures.put( moduleName, featureName );
	}


	/**
	 * Get the feature name for the given module.
	 *
	 * @param moduleName Name of module
	 * @return Feature name, or null if the module is not registered
	 */
	public static String getFeature( String moduleName ) {
		// A module registered with a null feature also yields null.
		if ( moduleFeatures.containsKey( moduleName ) ) {
			return moduleFeatures.get( moduleName );
		}
		return null;
	}
}
