package com.cyteto.v20.cache;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.components.ServerComponent;

/**
 * Settings of the document pool: whether loaded documents are pooled at all.
 */
public class DocumentPoolConfig implements ServerComponent {

	private static DocumentPoolConfig instance;

	private final boolean enabled;


	/**
	 * Pooling switched on.
	 */
	public DocumentPoolConfig() {
		this( true );
	}

	/**
	 * Each construction replaces the static instance, so getInstance returns the most recently
	 * created config.
	 */
	public DocumentPoolConfig( boolean enabled ) {
		this.enabled = enabled;
		instance = this;
	}


	public boolean isEnabled() {
		return enabled;
	}


	public static DocumentPoolConfig getInstance() {
		if ( instance == null ) {
			instance = Server.getServer().getComponentOfType( DocumentPoolConfig.class );
		}
		return instance;
	}

}
