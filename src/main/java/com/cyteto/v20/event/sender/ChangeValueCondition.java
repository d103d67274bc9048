package com.cyteto.v20.event.sender;

import com.cyteto.v20.document.Value;

import java.text.ParseException;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Condition on a changed value, written as an operator followed by an operand: "=", "!=", "<",
 * "<=", ">", ">=" or "~" (regular expression); without operator "=" is meant. Numbers are
 * compared as numbers, other values as text. "=" alone matches an empty value.
 */
public class ChangeValueCondition {

	private static final String[] OPERATORS = { "!=", "<=", ">=", "=", "<", ">", "~" };

	private String operator;

	private String operand;

	private Pattern pattern;


	/**
	 * @throws ParseException for a missing condition or an invalid regular expression
	 */
	public ChangeValueCondition( String condition ) throws ParseException {
		if ( condition == null ) {
			throw new ParseException( "Missing condition", 0 );
		}
		String text = condition.trim();
		operator = "=";
		for ( String candidate : OPERATORS ) {
			if ( text.startsWith( candidate ) ) {
				operator = candidate;
				text = text.substring( candidate.length() ).trim();
				break;
			}
		}
		operand = text;
		if ( operator.equals( "~" ) ) {
			try {
				pattern = Pattern.compile( operand );
			} catch ( PatternSyntaxException ex ) {
				throw new ParseException( "Invalid regular expression '" + operand + "': " + ex.getDescription(), 1 );
			}
		}
	}


	/**
	 * @return the condition in the form the constructor reads
	 */
	public String format() {
		return operator + operand;
	}


	/**
	 * @return true if the value meets the condition; a missing value counts as empty
	 */
	public boolean comply( Value value ) {
		String text = value == null || value.isNull() ? "" : value.stringValue();
		if ( text == null ) {
			text = "";
		}
		if ( pattern != null ) {
			return pattern.matcher( text ).matches();
		}
		int comparison = compare( text, operand );
		switch ( operator ) {
			case "!=":
				return comparison != 0;
			case "<":
				return comparison < 0;
			case "<=":
				return comparison <= 0;
			case ">":
				return comparison > 0;
			case ">=":
				return comparison >= 0;
			default:
				return comparison == 0;
		}
	}


	private static int compare( String value, String operand ) {
		try {
			return Double.compare( Double.parseDouble( value.trim() ), Double.parseDouble( operand ) );
		} catch ( NumberFormatException ex ) {
			return value.compareTo( operand );
		}
	}

}
