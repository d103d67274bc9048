/*
 * A condition that holds when a named feature is available to the context's application, checked
 * against the application's features, then its modules, then its access manager's features.
 */
package com.cyteto.v20.condition.condition;

import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

public class FeatureAvailableCondition extends AbstractCondition {

	private String featureName;

	public FeatureAvailableCondition( String name, String featureName,
			LocalizeableObject description, boolean negate ) {

		super( name, description, negate );

		this.featureName = featureName;

	}

	@Override
	protected EvaluationResult evaluateImpl( ConditionContext context,
			boolean negate,
			ShowMessage.If showMessageIf ) {

		ConditionResult.Type result = ConditionResult.Type.False;

		// Any one source is enough, e.g. a name known only as a module still gives True.
		if( context.getApplication().hasFeature( featureName ) ) {

			result = ConditionResult.Type.True;

		} else if( context.getApplication().hasModule(
				featureName ) ) {

			result = ConditionResult.Type.True;

		} else if( context.getApplication().getAccessManager().hasFeature(
				featureName ) ) {

			result = ConditionResult.Type.True;

		}

		// The message follows the negation flag: a negated condition describes the feature as not
		// available, otherwise as available.
		if( negate ) {
			result = ConditionResult.negate( result );
			return createResult( result,
					new LocalizedString( "Condition",
							"Feature '$0' is not available",
							featureName ),
					fixedDescription, null, showMessageIf );
		} else {
			return createResult( result,
					new LocalizedString( "Condition",
							"Feature '$0' is available",
							featureName ),
					fixedDescription, null, showMessageIf );
		}


	}
}
