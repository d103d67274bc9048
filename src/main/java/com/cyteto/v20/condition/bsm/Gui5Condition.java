/*
 * Evaluates the Gui5 check on every call and returns only the bare result; it ignores the
 * requested message mode, drops any configured description or if/unless conditions, and always
 * reports itself as multi-client.
 */
package com.cyteto.v20.condition.bsm;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.List;

/**
 * True only when the context has an application running the Gui5 interface; a missing application
 * gives False.
 */
public class Gui5Condition implements Condition {

	public final static String NAME = "Gui5";

	@Override
	public EvaluationResult evaluate( ConditionContext context,
			ShowMessage.If showMessageIf ) {

		// The result starts at False and only the Gui5 check can raise it, so this condition never
		// returns Undecided.
		ConditionResult.Type result = ConditionResult.Type.False;
		
		Application application = context.getApplication();

		if( application != null
				&& application.gui5() ) {

			result = ConditionResult.Type.True;

		}

		// Description and fields stay null whatever showMessageIf asks, so a compound gets no
		// message from this member.
		return new EvaluationResult( result, null, null );

	}

	@Override
	public String getName() {

		return NAME;

	}


	/**
	 * Because these setters discard their input, evaluate is never skipped to Undecided the way
	 * AbstractCondition does.
	 */
	@Override
	public void setDescription( LocalizeableObject description ) {}


	@Override
	public void setIfConditions( List<Condition> ifConditions ) {}


	@Override
	public void setUnlessConditions( List<Condition> ifConditions ) {}


	/**
	 * Fixed at true; setMultiClient below cannot change it.
	 */
	@Override
	public boolean getMultiClient() {

		return true;

	}


	@Override
	public void setMultiClient( boolean multiClient ) {}

}
