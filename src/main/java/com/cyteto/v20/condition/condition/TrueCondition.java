/*
 * A condition whose outcome ignores the context: evaluateImpl returns True, or False when its
 * negate argument is set, with a message that matches.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

/**
 * Always True (False when negated).
 */
public class TrueCondition extends AbstractCondition {

	public TrueCondition() {

		// The no-argument form names the condition "True", gives it no description and does not
		// negate it.
		this( "True", null, false );

	}


	public TrueCondition( String name, LocalizeableObject description,
			boolean negate ) {

		super( name, description, negate );

	}


	@Override
	protected EvaluationResult evaluateImpl( ConditionContext context,
			boolean negate, ShowMessage.If showMessageIf ) {

		// The context is never read; negate alone picks both the result type and the message text,
		// so the message always describes the result returned.
		return createResult( negate ? ConditionResult.Type.False : ConditionResult.Type.True,
				new LocalizedString( "Condition", negate ? "Always false" : "Always true" ),
				fixedDescription, null, showMessageIf );

	}

}
