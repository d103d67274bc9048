package com.cyteto.v20.condition.constants;

/**
 * The three-valued result of a condition: True, False, or Undecided when the condition cannot
 * tell (missing data, failing query or script, if/unless conditions not met).
 */
public class ConditionResult {

	public enum Type {

		True,
		False,
		Undecided

	};


	/**
	 * True and False swap; Undecided stays Undecided.
	 */
	public static Type negate( Type result ) {

		if( result == Type.True ) {
			return Type.False;
		} else if( result == Type.False ) {
			return Type.True;
		}
		return result;

	}

}
