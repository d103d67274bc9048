/*
 * Holds the settings needed to resolve a field's localized value, so the local expression function
 * can look one up by field name alone. getLocalizedValue passes the field together with every
 * stored setting to Expression.getLocalizedValue, letting its lookup and access exceptions
 * propagate.
 */
package com.cyteto.v20.document.expression;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.EvaluationContext;
import com.cyteto.v20.document.Expression;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureParam;

public class FunctionContext {


	private FigureParam param;
	private EvaluationContext context;
	private boolean localized;
	private FigureAgeDefinition maxAge;
	private boolean useAccessControl;

	
	/**
	 * Creates new FunctionContext.
	 */
	public FunctionContext( FigureParam param, EvaluationContext context, boolean localized, FigureAgeDefinition maxAge, boolean useAccessControl ) {
		this.param = param;
		this.context = context;
		this.localized = localized;
		this.maxAge = maxAge;
		this.useAccessControl = useAccessControl;
	}
	
	
	public String getLocalizedValue( String field ) throws DataNotFoundException, AccessException {
		return Expression.getLocalizedValue( field, param, context, localized, maxAge, useAccessControl );
	}


}
