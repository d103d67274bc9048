package com.cyteto.v20.util;

/**
 * Helpers for class and package names.
 */
public class ClasspathUtils {

	/**
	 * Resolves a class name against a base package: "AppRoot" in "com.example" gives
	 * "com.example.AppRoot", and ".impl.AppRoot" gives "com.example.impl.AppRoot". A name that
	 * already contains a package ("org.other.AppRoot") is returned as it is, and so is any name when
	 * there is no base package.
	 */
	public static String getFullPackage( String basePackage, String name ) {
		if( name == null ) {
			return null;
		}
		if( basePackage == null || basePackage.isEmpty() ) {
			return name.startsWith( "." ) ? name.substring( 1 ) : name;
		}
		if( name.startsWith( "." ) ) {
			return basePackage + name;
		}
		if( name.indexOf( '.' ) != -1 ) {
			return name;
		}
		return basePackage + "." + name;
	}

}
