/*
 * Inverts the result of a wrapped condition, and negate cancels that inversion. The wrapped
 * condition is evaluated with ShowMessage.If.Never, so its own description and fields never reach
 * this result; only this class's generic or fixed description does.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

/**
 * The negation of another condition; negating this one again gives the other's result.
 */
public class NegateCondition extends AbstractCondition {

	private Condition negatedCondition;


	public NegateCondition( String name, Condition negatedCondition,
			LocalizeableObject description, boolean negate ) {

		super( name, description, negate );
		this.negatedCondition = negatedCondition;

	}


	@Override
	protected EvaluationResult evaluateImpl( ConditionContext context,
			boolean negate, ShowMessage.If showMessageIf ) {

		ConditionResult.Type result = negatedCondition.evaluate( context,
				ShowMessage.If.Never ).getResult();

		// Without negate the wrapped result is inverted; with negate it passes through unchanged,
		// so a wrapped True stays True. Undecided is handed to ConditionResult.negate like any
		// other value.
		if( !negate ) {
			result = ConditionResult.negate( result );
		}

		LocalizeableObject genericDescription = negate ? new LocalizedString(
				"Condition", "Condition '$0' is met", negatedCondition.getName() )
				: new LocalizedString( "Condition", "Condition '$0' is not met",
						negatedCondition.getName() );

		return createResult( result, genericDescription, fixedDescription, null,
				showMessageIf );

	}

}
