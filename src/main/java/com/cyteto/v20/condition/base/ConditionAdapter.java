package com.cyteto.v20.condition.base;

import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.NamedCondition;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.List;

/**
 * Hands out a condition under the name it was resolved by (for compounds the normalized name).
 * Everything else goes to the wrapped condition, which was built for the given client already.
 */
public class ConditionAdapter implements NamedCondition {

	private String name;
	private Condition condition;


	public ConditionAdapter( String clientId, String name, Condition condition ) {

		this.name = name;
		this.condition = condition;

	}


	@Override
	public EvaluationResult evaluate( ConditionContext context,
			ShowMessage.If showMessageIf ) {

		return condition.evaluate( context, showMessageIf );

	}


	@Override
	public String getName() {
		return name;
	}


	@Override
	public void setDescription( LocalizeableObject description ) {
		condition.setDescription( description );
	}


	@Override
	public void setIfConditions( List<Condition> ifConditions ) {
		condition.setIfConditions( ifConditions );
	}


	@Override
	public void setUnlessConditions( List<Condition> unlessConditions ) {
		condition.setUnlessConditions( unlessConditions );
	}


	@Override
	public boolean getMultiClient() {
		return condition.getMultiClient();
	}


	@Override
	public void setMultiClient( boolean multiClient ) {
		condition.setMultiClient( multiClient );
	}

}
