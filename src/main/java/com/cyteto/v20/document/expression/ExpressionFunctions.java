/*
 * Evaluates expression functions over already evaluated arguments, each a value carrying a
 * timestamp. eval checks the argument count against the function's bounds and then dispatches to
 * one private implementation per function. Each result is stamped with the timestamp of the first
 * argument. Null text arguments become empty strings, while numeric and boolean arguments are read
 * through Value conversions. checkFunctionName turns a name into its enum constant.
 */
package com.cyteto.v20.document.expression;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.locale.Loc;

import java.util.List;

public class ExpressionFunctions {


	/**
	 * Evaluate the given function with the given parameters.
	 */
	public static DatedValue eval( ExpressionFunction function, List<DatedValue> parameterValues, FunctionContext context ) throws EvaluationException {
		// The implementations index into the list directly and rely on this check for the minimum
		// number of arguments.
		function.checkUsage( parameterValues.size() );
		if( function == ExpressionFunction.substring ) {
			return substring( parameterValues );
		} else if( function == ExpressionFunction.length ) {
			return length( parameterValues );
		} else if( function == ExpressionFunction.find ) {
			return find( parameterValues );
		} else if( function == ExpressionFunction.when ) {
			return when( parameterValues );
		} else if( function == ExpressionFunction.replace ) {
			return replace( parameterValues );
		} else if( function == ExpressionFunction.local ) {
			return local( parameterValues, context );
		} else if( function == ExpressionFunction.min ) {
			return min( parameterValues );
		} else {
			// Any constant not matched above falls through to max; among the current constants
			// only max remains.
			return max( parameterValues );
		}
	}
	
	
	/*
	 * Get localized field value.
	 */
	private static DatedValue local( List<DatedValue> parameterValues, FunctionContext context ) {
		// The argument is a field name, and its localized value is looked up through the context;
		// a null name becomes "".
		Value parameter = parameterValues.get( 0 ).getValue();
		String field = J.isNull( parameter ) ? "" : parameter.toString();
		try {
			String fieldValue =  context.getLocalizedValue( field );
			// A missing localized value yields empty text rather than null.
			if( fieldValue == null ) fieldValue = "";
			return new SimpleDatedValue( new Value( fieldValue ), parameterValues.get( 0 ).getTimestamp() );
		} catch( DataNotFoundException ex ) {
			// Both checked lookup exceptions are rewrapped as the unchecked EvaluationException,
			// keeping their message object.
			throw new EvaluationException( ex, ex.getMessageObject() );
		} catch( AccessException ex ) {
			throw new EvaluationException( ex, ex.getMessageObject() );
		}
	}

	
	private static DatedValue substring( List<DatedValue> parameterValues ) throws EvaluationException {
		Value value = parameterValues.get( 0 ).getValue();
		String text = J.isNull( value ) ? "" : value.toString();
		int start = parameterValues.get( 1 ).getValue().intValue();
		if( parameterValues.size() == 3 ) {
			int end = parameterValues.get( 2 ).getValue().intValue();
			// Three-argument form: end before start gives empty text, and an end at or past the
			// length cuts to the end. Example: "abcdef" with start 2 and end 10 gives "cdef"; with
			// end 4 it gives "cd".
			if( end < start ) {
				text = "";
			} else if( end >= text.length() ) {
				if( start >= text.length() ) {
					text = "";
				} else {
					text = text.substring( start );
				}
			} else {
				text = text.substring( start, end );
			}
		} else {
			// Two-argument form: a negative start counts from the end, so "abcdef" with -2 gives
			// substring(4), "ef". A start of -10 reaches before the beginning and leaves the text
			// whole.
			if( start < 0 ) {
				if( text.length() + start >= 0 ) {
					text = text.substring( text.length() + start );
				}
			} else {
				// A start at or beyond the length gives empty text instead of an index exception.
				if( start >= text.length() ) {
					text = "";
				} else {
					text = text.substring( start );
				}
			}
		}
		return new SimpleDatedValue( new Value( text ), parameterValues.get( 0 ).getTimestamp() );
	}


	private static DatedValue length( List<DatedValue> parameterValues ) {
		Value value = parameterValues.get( 0 ).getValue();
		String text = J.isNull( value ) ? "" : value.toString();
		return new SimpleDatedValue( new Value( text.length() ), parameterValues.get( 0 ).getTimestamp() );
	}


	private static DatedValue min( List<DatedValue> parameterValues ) {
		// A null Double marks "no value yet" and the first argument seeds it; checkUsage
		// guarantees at least one argument.
		Double min = null;
		for( DatedValue value: J.iterable( parameterValues ) ) {
			double v = value.getValue().doubleValue();
			if( min == null ) {
				min = v;
			} else {
				min = Math.min( min, v );
			}
		}
		// The result is always a double, even when every argument was an integer.
		return new SimpleDatedValue( new Value( min.doubleValue() ), parameterValues.get( 0 ).getTimestamp() );
	}


	private static DatedValue max( List<DatedValue> parameterValues ) {
		Double max = null;
		for( DatedValue value: J.iterable( parameterValues ) ) {
			double v = value.getValue().doubleValue();
			if( max == null ) {
				max = v;
			} else {
				max = Math.max( max, v );
			}
		}
		return new SimpleDatedValue( new Value( max.doubleValue() ), parameterValues.get( 0 ).getTimestamp() );
	}


	/**
	 * Checks if given String is a valid function name. Throws an exception if not.
	 */
	public static ExpressionFunction checkFunctionName( String functionName ) throws EvaluationException {
		try {
			// valueOf needs the exact constant name; any failure, including a null name, becomes
			// an EvaluationException listing the valid names.
			return ExpressionFunction.valueOf( functionName );
		} catch( Exception ex ) {
			throw new EvaluationException( ex, Loc.error( "Invalid function name '$0'. Valid names are: $1.", functionName, J.toString( ExpressionFunction.values() ) ) );
		}
	}


	private static DatedValue find( List<DatedValue> parameterValues ) {
		Value value0 = parameterValues.get( 0 ).getValue();
		Value value1 = parameterValues.get( 1 ).getValue();
		String text = J.isNull( value0 ) ? "" : value0.toString();
		String word = J.isNull( value1 ) ? "" : value1.toString();
		// Check if start given
		int start = 0;
		// -1 matches what indexOf returns when the word is absent, so the default changes nothing
		// unless a fourth argument is given.
		int defaultValue = -1;
		if( parameterValues.size() > 2 ) {
			start = parameterValues.get( 2 ).getValue().intValue();
		} 
		// Check if default given
		if( parameterValues.size() > 3 ) {
			defaultValue = parameterValues.get( 3 ).getValue().intValue();
		} 
		// Calc and return
		int result = text.indexOf( word, start );
		if( result == -1 ) result = defaultValue;
		return new SimpleDatedValue( new Value( result ), parameterValues.get( 0 ).getTimestamp() );
	}


	private static DatedValue when( List<DatedValue> parameterValues ) {
		boolean condition = parameterValues.get( 0 ).getValue().booleanValue();
		// Returns the second argument's value when the condition holds and the third otherwise,
		// stamped with the condition's timestamp.
		return new SimpleDatedValue( new Value( parameterValues.get( condition ? 1 : 2 ).getValue() ), parameterValues.get( 0 ).getTimestamp() );
	}


	private static DatedValue replace( List<DatedValue> parameterValues ) {
		Value value0 = parameterValues.get( 0 ).getValue();
		Value value1 = parameterValues.get( 1 ).getValue();
		Value value2 = parameterValues.get( 2 ).getValue();
		String text = J.isNull( value0 ) ? "" : value0.toString();
		String oldWord = J.isNull( value1 ) ? "" : value1.toString();
		String newWord = J.isNull( value2 ) ? "" : value2.toString();
		// Check if replaceAll given
		boolean replaceAll = true;
		if( parameterValues.size() > 3 ) {
			replaceAll = parameterValues.get( 3 ).getValue().booleanValue();
		} 
		// Calc and return
		if( replaceAll ) {
			// replaceAll defaults to true, so without a fourth argument every occurrence is
			// replaced.
			text = J.replace( text, oldWord, newWord );
		} else if( text.indexOf( oldWord ) != -1 ) {
			// Only the first occurrence is swapped, by joining the text before it, newWord and the
			// text after it; text without oldWord stays unchanged.
			text = J.beforeFirst( text, oldWord ) + newWord + J.afterFirst( text, oldWord );
 		}
		return new SimpleDatedValue( new Value( text ), parameterValues.get( 0 ).getTimestamp() );
	}


}
