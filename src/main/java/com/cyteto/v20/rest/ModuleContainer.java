package com.cyteto.v20.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * The modules of a REST application, in the order they were added.
 */
public class ModuleContainer {

	private final List<Module> modules = new ArrayList<Module>();

	/**
	 * @throws IllegalArgumentException if a module of the same name is already there
	 */
	public void addModule( Module module ) {
		if ( getModule( module.getName(), true ) != null ) {
			throw new IllegalArgumentException( "REST module " + module.getName() + " is already registered" );
		}
		modules.add( module );
	}

	public List<Module> getModules() {
		return modules;
	}

	/**
	 * The module with the given name, or null.
	 */
	public Module getModule( String name, boolean ignoreCase ) {
		for ( Module module : modules ) {
			if ( ignoreCase ? module.getName().equalsIgnoreCase( name ) : module.getName().equals( name ) ) {
				return module;
			}
		}
		return null;
	}

	/**
	 * The entity, in any module, whose API class is the given class, or null.
	 */
	public Entity findEntity( Class<?> entityClass ) {
		for ( Module module : modules ) {
			for ( Entity entity : module.getEntities() ) {
				if ( entity.getEntityClass() == entityClass ) {
					return entity;
				}
			}
		}
		return null;
	}

}
