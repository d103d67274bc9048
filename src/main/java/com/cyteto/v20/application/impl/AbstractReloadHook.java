package com.cyteto.v20.application.impl;

import com.cyteto.v20.application.ReloadHook;
import com.cyteto.v20.application.ReloadManager;

/**
 * A reload hook that registers itself with the {@link ReloadManager} when created. Hooks are
 * ordered by their unique id.
 */
public abstract class AbstractReloadHook implements ReloadHook {

	private final String uniqueId;


	/**
	 * Uses the simple class name as unique id and reloads at once.
	 */
	public AbstractReloadHook() {
		this( null, true );
	}


	/**
	 * @param uniqueId the id of the hook; null for the simple class name
	 * @param reloadNow whether reload runs at once; subclasses with fields that reload needs pass
	 *        false, because reload would run before those fields are initialised
	 */
	public AbstractReloadHook( String uniqueId, boolean reloadNow ) {
		this.uniqueId = uniqueId != null ? uniqueId : getClass().getSimpleName();
		ReloadManager.register( this );
		if ( reloadNow )
			reload();
	}


	@Override
	public String getUniqueId() {
		return uniqueId;
	}


	@Override
	public int compareTo( ReloadHook other ) {
		return getUniqueId().compareTo( other.getUniqueId() );
	}

}
