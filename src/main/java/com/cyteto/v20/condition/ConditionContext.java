package com.cyteto.v20.condition;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;

/**
 * What a condition is evaluated against. Documents are their own context.
 */
public interface ConditionContext {

	/**
	 * May be null outside a session.
	 */
	Application getApplication();

	/**
	 * The document or item to test; null when only the application is known.
	 */
	DataItem getItem();

	/**
	 * A single value to test, if any.
	 */
	Value getValue();

}
