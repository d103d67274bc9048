package com.cyteto.v20.condition.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Value;

/**
 * A condition context made of the given application, item and value, each of which may be null.
 */
public class SimpleContext implements ConditionContext {

	private Application application;
	private DataItem item;
	private Value value;


	public SimpleContext( Application application, DataItem item, Value value ) {

		this.application = application;
		this.item = item;
		this.value = value;

	}


	@Override
	public Application getApplication() {
		return application;
	}


	@Override
	public DataItem getItem() {
		return item;
	}


	@Override
	public Value getValue() {
		return value;
	}

}
