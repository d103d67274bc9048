package com.cyteto.v20.condition;

/**
 * The entity types of the condition configuration realm.
 */
public class ConditionConfigRealmType {

	/**
	 * A condition configuration, stored as document type "ConditionConfig" in the "Conditions"
	 * datastore.
	 */
	public static final String CONDITION_CONFIG = "ConditionConfig";

}
