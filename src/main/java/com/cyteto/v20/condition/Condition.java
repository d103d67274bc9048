package com.cyteto.v20.condition;

import com.cyteto.v20.locale.LocalizeableObject;

import java.util.List;

/**
 * A named test that evaluates to True, False or Undecided in a context (a document, an item or
 * just an application).
 */
public interface Condition {

	/**
	 * @param context what the condition is evaluated against
	 * @param showMessageIf for which results the evaluation result carries a description
	 */
	EvaluationResult evaluate( ConditionContext context, ShowMessage.If showMessageIf );

	String getName();

	/**
	 * A fixed description that replaces the generic one in messages.
	 */
	void setDescription( LocalizeableObject description );

	/**
	 * The condition applies only when all of these are True.
	 */
	void setIfConditions( List<Condition> ifConditions );

	/**
	 * The condition does not apply when any of these is True.
	 */
	void setUnlessConditions( List<Condition> unlessConditions );

	boolean getMultiClient();

	void setMultiClient( boolean multiClient );

}
