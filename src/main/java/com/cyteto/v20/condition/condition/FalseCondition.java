/*
 * A constant condition whose result depends only on negate, although its if and unless conditions
 * can still make it Undecided before evaluateImpl runs.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Always False (True when negated).
 */
public class FalseCondition extends AbstractCondition {

	public FalseCondition( String name, LocalizeableObject description,
			boolean negate ) {

		super( name, description, negate );

	}


	@Override
	protected EvaluationResult evaluateImpl( ConditionContext context,
			boolean negate, ShowMessage.If showMessageIf ) {

		// The context is never read, and the generic text follows the actual result, so a negated
		// instance reports "Always true".
		return createResult( negate ? ConditionResult.Type.True : ConditionResult.Type.False,
				new LocalizedString( "Condition", negate ? "Always true" : "Always false" ),
				fixedDescription, null, showMessageIf );

	}

}
