package com.cyteto.v20.condition;

/**
 * Resolves condition names the condition manager does not know itself.
 */
public interface ConditionProvider {

	/**
	 * Returns null when this provider does not know the name.
	 */
	Condition get( String clientId, String name );

}
