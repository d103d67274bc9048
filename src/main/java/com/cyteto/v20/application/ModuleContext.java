package com.cyteto.v20.application;

/**
 * Code "module:&lt;module name&gt;": applies when the session has the module (see
 * Application.hasModule, which also checks the module's licensed feature).
 */
public class ModuleContext extends Context {

	private static final long serialVersionUID = 1L;


	protected String module;


	public ModuleContext( String name, String module ) {
		super( name );
		this.module = module == null ? null : module.trim();
	}


	@Override
	public boolean evaluate( Application application ) {
		return application.hasModule( module );
	}

}
