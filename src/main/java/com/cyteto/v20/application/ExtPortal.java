package com.cyteto.v20.application;

import com.cyteto.v20.application.components.ApplicationComponent;

/**
 * Provide external portal to redirect users to.
 * 
 * 
 */

public interface ExtPortal extends 

	ApplicationComponent {
	
	
	/**
	 * Return provided function's url.
	 * 
	 * @param function Function (like default, password, etc.)
	 * @return The url or null if not provided.
	 */
	
	public String getUrl (String function);
	
	
	/**
	 * Return provided function's title.
	 * 
	 * @param function Function (like default, password, etc.)
	 * @return The title or null if not provided.
	 */
	
	public String getTitle (String function);
	
	
	/**
	 * Looks up the portal among the application's components by type rather than by name.
	 */
	public static ExtPortal getInstance (
			Application application) {
		
		return
			application.getComponentOfType (ExtPortal.class);
		
	}
	
}
