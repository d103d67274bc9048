/*
 * Tests the context's single item against a query. After AbstractCondition.evaluate has checked
 * the if and unless conditions, evaluateImpl builds an EvaluationContext from the context's
 * application and the item's own client id, then asks the query for a boolean.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.datastore.EvaluationContext;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

/**
 * True when the context's item passes the query (type, client and expressions). Without an item
 * or without a query the result is Undecided.
 */
public class PassQueryCondition extends AbstractCondition {

	private Query query;


	public PassQueryCondition( String name, Query query,
			LocalizeableObject description, boolean negate ) {

		super( name, description, negate );
		this.query = query;

	}


	@Override
	protected EvaluationResult evaluateImpl( ConditionContext context,
			boolean negate, ShowMessage.If showMessageIf ) {

		DataItem item = context.getItem();
		if( item == null || query == null ) {
			return createResult( ConditionResult.Type.Undecided, null,
					fixedDescription, null, showMessageIf );
		}

		Application application = context.getApplication();
		// The client id comes from the item, not the context. The application may be null here,
		// because only the item and the query are checked above.
		boolean result = query.evaluate( item, new EvaluationContext(
				application, item.getClientId() ) );
		if( negate ) {
			result = !result;
		}

		// The message embeds query.toString(), so its wording depends on how the query renders
		// itself.
		return createResult( result ? ConditionResult.Type.True
				: ConditionResult.Type.False, new LocalizedString( "Condition",
				negate ? "Does not pass query '$0'" : "Passes query '$0'",
				query.toString() ), fixedDescription, null, showMessageIf );

	}

}
