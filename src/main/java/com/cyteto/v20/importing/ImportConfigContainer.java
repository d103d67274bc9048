package com.cyteto.v20.importing;

import java.util.List;

/**
 * The import configurations of an application, by name.
 */
public interface ImportConfigContainer {


	/**
	 * Reads the configurations again.
	 */
	public void reload();


	/**
	 * Names of all configurations, sorted.
	 */
	public List<String> getNames();


	/**
	 * The configuration of the name, or null if there is none.
	 */
	public ImportConfig get( String name );

}
