package com.cyteto.v20.condition.condition;

import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the configurable conditions: holds name, fixed description, negation, multi-client flag
 * and the if/unless conditions. A condition whose if-conditions are not all True, or one of whose
 * unless-conditions is True, does not apply and evaluates to Undecided; otherwise the subclass
 * decides in evaluateImpl.
 */
public abstract class AbstractCondition implements Condition {

	protected String name;

	/**
	 * The configured description; when set, it replaces the generic description in messages.
	 */
	protected LocalizeableObject fixedDescription;

	protected boolean negate;

	protected boolean multiClient;

	protected List<Condition> ifConditions = new ArrayList<Condition>();

	protected List<Condition> unlessConditions = new ArrayList<Condition>();


	public AbstractCondition( String name, LocalizeableObject description,
			boolean negate ) {

		this.name = name;
		this.fixedDescription = description;
		this.negate = negate;

	}


	@Override
	public EvaluationResult evaluate( ConditionContext context,
			ShowMessage.If showMessageIf ) {

		for( Condition ifCondition : ifConditions ) {
			if( ifCondition.evaluate( context, ShowMessage.If.Never ).getResult() != ConditionResult.Type.True ) {
				return createResult( ConditionResult.Type.Undecided, null,
						fixedDescription, null, showMessageIf );
			}
		}

		for( Condition unlessCondition : unlessConditions ) {
			if( unlessCondition.evaluate( context, ShowMessage.If.Never ).getResult() == ConditionResult.Type.True ) {
				return createResult( ConditionResult.Type.Undecided, null,
						fixedDescription, null, showMessageIf );
			}
		}

		return evaluateImpl( context, negate, showMessageIf );

	}


	/**
	 * Evaluates the condition itself; the subclass applies negate to its result.
	 */
	protected abstract EvaluationResult evaluateImpl( ConditionContext context,
			boolean negate, ShowMessage.If showMessageIf );


	protected EvaluationResult createResult( ConditionResult.Type result,
			LocalizeableObject genericDescription,
			LocalizeableObject fixedDescription,
			Map<String, LocalizeableObject> fieldsInvolved,
			ShowMessage.If showMessageIf ) {

		return createResult( result, genericDescription, fixedDescription,
				fieldsInvolved, showMessageIf, null );

	}


	/**
	 * The fixed description wins over the generic one. Description and fields are only passed on
	 * when a message is to be shown for the result.
	 */
	protected EvaluationResult createResult( ConditionResult.Type result,
			LocalizeableObject genericDescription,
			LocalizeableObject fixedDescription,
			Map<String, LocalizeableObject> fieldsInvolved,
			ShowMessage.If showMessageIf, Lifetime lifetime ) {

		if( !willShowMessage( result, showMessageIf ) ) {
			return new EvaluationResult( result, null, null, lifetime );
		}

		LocalizeableObject description = fixedDescription != null ? fixedDescription
				: genericDescription;

		return new EvaluationResult( result, description, fieldsInvolved,
				lifetime );

	}


	protected boolean willShowMessage( ConditionResult.Type result,
			ShowMessage.If showMessageIf ) {

		if( showMessageIf == null ) {
			return false;
		}

		switch( showMessageIf ) {
			case True:
				return result == ConditionResult.Type.True;
			case False:
				return result == ConditionResult.Type.False;
			case NotTrue:
				return result != ConditionResult.Type.True;
			default:
				return false;
		}

	}


	/**
	 * The fixed description, or else the name as caption of category "Condition".
	 */
	public LocalizeableObject getDescription() {

		if( fixedDescription != null ) {
			return fixedDescription;
		}
		return new LocalizedString( "Condition", name );

	}


	@Override
	public String getName() {
		return name;
	}


	@Override
	public void setDescription( LocalizeableObject description ) {
		this.fixedDescription = description;
	}


	@Override
	public void setIfConditions( List<Condition> ifConditions ) {
		this.ifConditions = ifConditions == null ? new ArrayList<Condition>()
				: ifConditions;
	}


	@Override
	public void setUnlessConditions( List<Condition> unlessConditions ) {
		this.unlessConditions = unlessConditions == null ? new ArrayList<Condition>()
				: unlessConditions;
	}


	@Override
	public boolean getMultiClient() {
		return multiClient;
	}


	@Override
	public void setMultiClient( boolean multiClient ) {
		this.multiClient = multiClient;
	}

}
