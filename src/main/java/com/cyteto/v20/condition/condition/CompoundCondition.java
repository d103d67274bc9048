package com.cyteto.v20.condition.condition;

import com.cyteto.v20.common.constants.BinaryBooleanOperator;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.SimpleLocalizeableChain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Combines conditions with AND or OR in three-valued logic: for AND one False gives False, else
 * one Undecided gives Undecided, else True; OR works the other way round. An empty AND is True,
 * an empty OR False. Messages and involved fields of the members that decided are collected.
 */
public class CompoundCondition extends AbstractCondition {

	private BinaryBooleanOperator operator;
	private List<Condition> conditions = new ArrayList<Condition>();


	public CompoundCondition( String name, BinaryBooleanOperator operator,
			LocalizeableObject description, boolean negate ) {

		super( name, description, negate );
		this.operator = operator;

	}


	public void add( Condition condition ) {
		conditions.add( condition );
	}


	@Override
	protected EvaluationResult evaluateImpl( ConditionContext context,
			boolean negate, ShowMessage.If showMessageIf ) {

		boolean and = operator != BinaryBooleanOperator.OR;
		// The value one member needs to decide the whole compound.
		ConditionResult.Type deciding = and ? ConditionResult.Type.False
				: ConditionResult.Type.True;

		ConditionResult.Type result = and ? ConditionResult.Type.True
				: ConditionResult.Type.False;

		// Members are asked for messages as the compound is; a negated compound shows messages
		// for the opposite result, which the members cannot describe.
		ShowMessage.If subShowMessageIf = negate ? ShowMessage.If.Never
				: showMessageIf;

		SimpleLocalizeableChain description = null;
		Map<String, LocalizeableObject> fieldsInvolved = null;

		for( Condition condition : conditions ) {

			EvaluationResult subResult = condition.evaluate( context,
					subShowMessageIf );
			ConditionResult.Type subType = subResult.getResult();

			if( subType == deciding ) {
				if( result != deciding ) {
					// Messages of members that did not decide are dropped.
					description = null;
					fieldsInvolved = null;
				}
				result = deciding;
			} else if( subType == ConditionResult.Type.Undecided ) {
				if( result != deciding ) {
					result = ConditionResult.Type.Undecided;
				}
			}

			if( subType == result ) {

				if( subResult.getDescription() != null ) {
					if( description == null ) {
						description = new SimpleLocalizeableChain(
								subResult.getDescription() );
					} else {
						description.append( "; ", subResult.getDescription() );
					}
				}

				if( subResult.getFieldsInvolved() != null ) {
					if( fieldsInvolved == null ) {
						fieldsInvolved = new HashMap<String, LocalizeableObject>();
					}
					fieldsInvolved.putAll( subResult.getFieldsInvolved() );
				}

			}

		}

		if( negate ) {
			result = ConditionResult.negate( result );
		}

		return createResult( result, description, fixedDescription,
				fieldsInvolved, showMessageIf );

	}

}
