package com.cyteto.v20.condition;

import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.condition.constants.ConditionResult;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.Map;

/**
 * The result of one evaluation of a condition: True, False or Undecided, with the description to
 * show and the fields the result is about (field name to message). Description and fields are null
 * when no message is to be shown.
 */
public class EvaluationResult {

	private ConditionResult.Type result;
	private LocalizeableObject description;
	private Map<String, LocalizeableObject> fieldsInvolved;
	private Lifetime lifetime;


	public EvaluationResult( ConditionResult.Type result,
			LocalizeableObject description,
			Map<String, LocalizeableObject> fieldsInvolved ) {

		this( result, description, fieldsInvolved, null );

	}


	/**
	 * @param lifetime how long the result holds, as a script set it; null if not known
	 */
	public EvaluationResult( ConditionResult.Type result,
			LocalizeableObject description,
			Map<String, LocalizeableObject> fieldsInvolved, Lifetime lifetime ) {

		this.result = result;
		this.description = description;
		this.fieldsInvolved = fieldsInvolved;
		this.lifetime = lifetime;

	}


	public ConditionResult.Type getResult() {
		return result;
	}


	public void setResult( ConditionResult.Type result ) {
		this.result = result;
	}


	public LocalizeableObject getDescription() {
		return description;
	}


	public void setDescription( LocalizeableObject description ) {
		this.description = description;
	}


	public Map<String, LocalizeableObject> getFieldsInvolved() {
		return fieldsInvolved;
	}


	public void setFieldsInvolved( Map<String, LocalizeableObject> fieldsInvolved ) {
		this.fieldsInvolved = fieldsInvolved;
	}

}
