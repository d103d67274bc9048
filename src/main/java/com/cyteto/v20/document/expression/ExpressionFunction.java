/*
 * Defines the functions an expression may call, each with a permitted range of argument counts and
 * help text. checkUsage enforces the range before evaluation. usage and usages build readable help
 * from the command line, purpose and per-parameter lines.
 */
package com.cyteto.v20.document.expression;

import com.cyteto.v20.J;
import com.cyteto.v20.locale.Loc;

/**
 * All available functions in Expressions.
 */
public enum ExpressionFunction {
	
	
	/**
	 * Constructor arguments are min and max argument count, command line, purpose, then one help
	 * line per parameter.
	 */
	substring( 
			2, 3, 
			"#substring( text; start [; end] )",
			"Part of a given text",
			"text = text to cut", 
			"start = start position (if start < 0 then cut so many characters at the end of text",
			"end = optional end position" ),
	
	length(
			1, 1,
			"#length( text )",
			"Length of a text",
			"text = text to measure" ),
	/**
	 * A max of -1 means no upper limit, so min and max accept any count from one upward.
	 */
	min(
			1, -1,
			"#min( p1 [; p2; p3; ...] )",
			"Minimum of a list of values",
			"p1...px = List of values" ),
	max(
			1, -1, 
			"#max( p1 [; p2; p3; ...]",
			"Maximum of a list of values",
			"p1...px = List of values" ),
	find(
			2, 4,
			"#find( text; word [; start] [; default ] )",
			"Position of a word in a text",
			"text = text to search in",
			"word = word to search",
			"start = start position to search from, default = 0",
			"default = result if word was not found / -1 if not set" ),
	when(
			3, 3,
			"#when( condition; valueA; valueB )",
			"Value A or B depending on a condition",
			"condition = a boolean value which decides which value to use",
			"valueA = the value to use when condition is true",
			"valueB = the value to use then condition is false" ),
	replace(
			3, 4,
			"#replace( text; old; new [; replaceAll] )",
			"Text with some word replaced",
			"text = text to modify",
			"old = word to replace",
			"new = replacement word",
			"replaceAll = replace all or only first word, default = true" ),
	local(
			1, 1,
			"#local( fieldname )",
			"Localized field value",
			"fieldname = name of field to be printed" );
	

	/**
	 * A value of -1 in either bound disables that side of the check in checkUsage.
	 */
	private int minParams;
	private int maxParams;
	private String commandLine;
	private String purpose;
	private String[] parameters;
	
	
	private ExpressionFunction( int minParams, int maxParams, String commandLine, String purpose, String... parameters ) {
		this.minParams = minParams;
		this.maxParams = maxParams;
		this.commandLine = commandLine;
		this.purpose = purpose;
		this.parameters = parameters;
	}

	
	public void checkUsage( int parameterCount ) throws EvaluationException {
		// Example: find has bounds 2 to 4, so 1 or 5 arguments fail, while min with 7 arguments
		// passes because its max is -1.
		if( (minParams == -1 || parameterCount >= minParams) &&
			(maxParams == -1 || parameterCount <= maxParams)) {
			// ok
		} else {
			// The message substitutes the given count, the enum constant name and the command line
			// showing correct usage.
			throw new EvaluationException( null, Loc.error(
					"Invalid number ($0) of parameters for function '$1'. Usage: $2.",
					"" + parameterCount,
					name(),
					commandLine ) );
		}
	}
	

	/**
	 * Usage of one ExpressionFunction as string.
	 */
	public String usage() {
		// For length this yields "#length( text ) ....... Length of a text", followed by a new
		// line, a tab and "text = text to measure".
		String usage = commandLine + " ....... " + purpose;
		for( String parameter: J.iterable( parameters ) ) {
			usage = usage + "\n\t" + parameter;
		}
		return usage;
	}
	

	/**
	 * Usage of all ExpressionFunctions as string.
	 */
	public static String usages() {
		// sep stays empty for the first entry, so entries are separated by a blank line with none
		// before the first.
		String usages = "";
		String sep = "";
		for( ExpressionFunction function: J.iterable( ExpressionFunction.values() ) ) {
			usages = usages + sep + function.usage();
			sep = "\n\n";
		}
		return usages;
	}
	
}
