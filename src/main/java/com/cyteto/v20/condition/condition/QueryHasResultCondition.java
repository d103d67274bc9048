/*
 * Runs a query against the context's application and checks whether it finds anything, without
 * reading the context's item. AbstractCondition.evaluate checks the if and unless conditions
 * first, and each evaluation runs the query again.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

/**
 * True when the query finds at least one document in the context's application. Without an
 * application or without a query the result is Undecided.
 */
public class QueryHasResultCondition extends AbstractCondition {

	private Query query;


	public QueryHasResultCondition( String name, Query query,
			LocalizeableObject description, boolean negate ) {

		super( name, description, negate );
		this.query = query;

	}


	@Override
	protected EvaluationResult evaluateImpl( ConditionContext context,
			boolean negate, ShowMessage.If showMessageIf ) {

		Application application = context.getApplication();
		if( application == null || query == null ) {
			return createResult( ConditionResult.Type.Undecided, null,
					fixedDescription, null, showMessageIf );
		}

		// Only the first hit is requested because existence is all that counts; a null from
		// findFirst counts as no result.
		boolean result = query.findFirst( application ) != null;
		if( negate ) {
			result = !result;
		}

		// The message is built on every evaluation but kept only when showMessageIf matches the
		// result.
		return createResult( result ? ConditionResult.Type.True
				: ConditionResult.Type.False, new LocalizedString( "Condition",
				negate ? "Query '$0' has no result" : "Query '$0' has a result",
				query.toString() ), fixedDescription, null, showMessageIf );

	}

}
