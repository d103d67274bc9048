package com.cyteto.v20.application;

import com.cyteto.v20.application.components.ServerComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Aliases for directories, such as "$tmp" or "$charts". Links handed to the browser name a file by
 * its alias, and the alias is replaced by the directory when the file is served, so no real path
 * leaves the server.
 */
public class SymbolicNames implements ServerComponent
{
	private final Map<String, String> names = new ConcurrentHashMap<String, String>();


	/**
	 * Registers or replaces an alias.
	 *
	 * @param symbolicName the alias, e.g. "$tmp"
	 * @param directory the directory it stands for
	 */
	public void put ( String symbolicName, String directory )
	{
		names.put( symbolicName, directory );
	}

	/**
	 * @return the directory of the alias, or null if the alias is unknown
	 */
	public String get ( String symbolicName )
	{
		return names.get( symbolicName );
	}

	/**
	 * @return a copy of all aliases, so the caller may iterate while others register
	 */
	public List<String> aliases ()
	{
		return new ArrayList<String>( names.keySet() );
	}
}
