/*
 * Registers the System module's three entities: captions, echoes and reload. Each entry ties
 * BsmBackend to a bean class, an optional filter class, a resource class, five flags and one or
 * two display names.
 */
package com.cyteto.v20.rest.modules.system;

import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.Module;
import com.cyteto.v20.rest.backend.BsmBackend;

public class SystemModule extends Module {
	
	
	
	public SystemModule() throws SecurityException, NoSuchMethodException {
		
		this.name = "System";
		
		this.entities.add( new Entity( 
				BsmBackend.class,
				Caption.class, CaptionFilter.class, 
				CaptionResource.class,
				true, false, true, false, false, "Caption" ) );
		
		this.entities.add( new Entity( 
				BsmBackend.class,
				Echo.class, EchoFilter.class, 
				EchoResource.class,
				false, false, true, false, false, "Echo", "Echoes" ) );
		
		// Reload passes null for its filter class, since it has no query criteria.
		this.entities.add( new Entity( 
				BsmBackend.class,
				Reload.class, null, 
				ReloadResource.class,
				false, true, false, false, false, "Reload" ) );
		
	}

	
}
