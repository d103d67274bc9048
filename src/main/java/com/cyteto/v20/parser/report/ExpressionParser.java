/*
 * Turns formula text into an Expression tree by recursive descent, with a hand-written scanner
 * underneath. parseLine drains the Reader into one string, then each grammar level from comparison
 * down to primary calls the next tighter level and folds operators of its own level into binary
 * nodes. All levels share a single lookahead token (kind, image, column) that next() replaces by
 * scanning from position, so a level inspects the current token and must call next() before
 * consuming it. Scanner failures come out of next() as TokenMgrError, while grammar failures are
 * ParseExceptions built by error().
 */
package com.cyteto.v20.parser.report;

import com.cyteto.v20.document.Expression;
import com.cyteto.v20.document.Value;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a formula of a report column or a field default, in the form Expression.toString writes:
 * 
 * <pre>
 * "text"  12  1.5  null  true  Customer.Name  $variable  #function( a; b )
 * - a   ! a   lower a   upper a   trim a   abs a
 * a ^ b   a * b   a / b   a % b   a + b   a - b   a &lt; b   a &lt;= b   a &gt; b   a &gt;= b   a = b   a != b
 * ( a )
 * </pre>
 * 
 * Comparisons bind loosest, then + and -, then *, / and %, then ^ (from the right), then the unary
 * operators. A field is a dot-separated path of names; a name holds any characters but blanks,
 * quotes and the operator characters (captions written by the report designer keep ',', '_', '['
 * and ']' for '.', ' ', '(' and ')'). Brackets written around an operation are kept, so the formula
 * prints with them again.
 */
public class ExpressionParser {

    /**
     * Token kind codes, only ever compared with one another; EOF is reported once position passes
     * the end of text.
     */
    private static final int EOF = 0;
    private static final int STRING = 1;
    private static final int INTEGER = 2;
    private static final int FLOAT = 3;
    private static final int DATE = 4;
    private static final int NAME = 5;
    private static final int VARIABLE = 6;
    private static final int FUNCTION = 7;
    private static final int OPERATOR = 8;
    private static final int LEFT = 9;
    private static final int RIGHT = 10;
    private static final int SEMICOLON = 11;

    /**
     * The characters that end a name.
     */
    private static final String DELIMITERS = "\"()+-*/%^<>=!$#;";

    /**
     * Matched without regard to case, and lowered when the operator node is built.
     */
    private static final String[] UNARY_WORDS = { "lower", "upper", "trim", "abs" };

    private final Reader reader;

    /**
     * The whole formula, filled once by read() before scanning starts.
     */
    private String text;

    /**
     * Index of the next unscanned character, which lies just past the current lookahead token.
     */
    private int position;

    private int kind;

    private String image;

    /**
     * One-based column where the lookahead token starts, after any leading blanks.
     */
    private int column;


    public ExpressionParser( Reader reader ) {
        this.reader = reader;
    }


    /**
     * Parses the whole text as one expression.
     */
    public Expression parseLine() throws ParseException {
        // position is reset after reading, and next() primes the lookahead before the first
        // grammar level runs.
        read();
        position = 0;
        next();
        Expression expression = comparison();
        // Leftover tokens are rejected, so "a b" fails with "Encountered "b" at column 3".
        if ( kind != EOF ) {
            throw error( "an operator or the end of the formula" );
        }
        return expression;
    }


    private Expression comparison() throws ParseException {
        Expression expression = additive();
        // The loop makes chains associate to the left: "a < b = c" becomes (a < b) = c.
        while ( isOperator( "<", "<=", ">", ">=", "=", "!=" ) ) {
            String operator = image;
            next();
            expression = new Expression( expression, operator, additive() );
        }
        return expression;
    }


    private Expression additive() throws ParseException {
        Expression expression = multiplicative();
        // "a - b - c" folds to (a - b) - c.
        while ( isOperator( "+", "-" ) ) {
            String operator = image;
            next();
            expression = new Expression( expression, operator, multiplicative() );
        }
        return expression;
    }


    private Expression multiplicative() throws ParseException {
        Expression expression = power();
        while ( isOperator( "*", "/", "%" ) ) {
            String operator = image;
            next();
            expression = new Expression( expression, operator, power() );
        }
        return expression;
    }


    private Expression power() throws ParseException {
        Expression expression = unary();
        // The right side recurses into power rather than looping, so "2^3^2" becomes 2^(3^2).
        // Because the left side comes from unary, "-a^b" becomes (-a)^b.
        if ( isOperator( "^" ) ) {
            next();
            expression = new Expression( expression, "^", power() );
        }
        return expression;
    }


    private Expression unary() throws ParseException {
        // Unary signs nest by recursion, so "- ! a" gives minus applied to not a.
        if ( isOperator( "-", "!" ) ) {
            String operator = image;
            next();
            return new Expression( operator, unary() );
        }
        if ( kind == NAME && isUnaryWord( image ) ) {
            // "lower" is an operator only where an operand follows, else it is a field.
            int mark = position;
            String word = image;
            int wordColumn = column;
            next();
            // "lower + 1" keeps lower as a field, since "+" cannot start an operand, while "lower
            // - 1" applies lower to -1, because "-" can.
            if ( startsOperand() ) {
                return new Expression( word.toLowerCase(), unary() );
            }
            position = mark;
            kind = NAME;
            image = word;
            column = wordColumn;
        }
        return primary();
    }


    private Expression primary() throws ParseException {
        String value = image;
        switch ( kind ) {
            case LEFT: {
                next();
                Expression expression = comparison();
                expect( RIGHT, "\")\"" );
                // Only operator nodes remember their brackets, so "(a + b)" keeps them but "(a)"
                // comes back as plain a.
                if ( expression.getType() == Expression.UNARY || expression.getType() == Expression.BINARY ) {
                    expression.setManualBrackets( true );
                }
                return expression;
            }
            case STRING:
                next();
                return new Expression( new Value( value ) );
            case INTEGER:
                next();
                // Numbers within int range become int Values; for example 3000000000 exceeds it
                // and stays a long.
                long number = Long.parseLong( value );
                if ( number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE ) {
                    return new Expression( new Value( (int) number ) );
                }
                return new Expression( new Value( number ) );
            case FLOAT:
                next();
                // A comma is accepted as the decimal sign, so "1,5" is read as 1.5.
                return new Expression( new Value( Double.parseDouble( value.replace( ',', '.' ) ) ) );
            case DATE:
                next();
                // The matched token text, such as 1.2.3, is handed over as it stands for Value to
                // interpret.
                return new Expression( Value.createMostLikely( value ) );
            case VARIABLE:
                next();
                // The scanner strips the '$', so it is put back in front of the name here.
                return new Expression( "$" + value );
            case FUNCTION: {
                next();
                expect( LEFT, "\"(\"" );
                List<Expression> parameters = new ArrayList<Expression>();
                // An empty list is allowed, so "#f()" has no parameters and "#f(a; b)" has two.
                if ( kind != RIGHT ) {
                    parameters.add( comparison() );
                    while ( kind == SEMICOLON ) {
                        next();
                        parameters.add( comparison() );
                    }
                }
                expect( RIGHT, "\";\" or \")\"" );
                return new Expression( value, parameters );
            }
            case NAME:
                next();
                // These words are recognised in any case, so a field named "True" is read as the
                // boolean instead.
                if ( value.equalsIgnoreCase( "null" ) ) {
                    return new Expression( new Value( (byte) 0 ) );
                }
                if ( value.equalsIgnoreCase( "true" ) || value.equalsIgnoreCase( "false" ) ) {
                    return new Expression( new Value( value.equalsIgnoreCase( "true" ) ) );
                }
                return new Expression( value );
            default:
                throw error( "a value, a field, a variable, a function or \"(\"" );
        }
    }


    /**
     * Mirrors the token kinds that primary accepts, plus the two unary signs; unary words are
     * covered because they scan as NAME.
     */
    private boolean startsOperand() {
        return kind == LEFT || kind == STRING || kind == INTEGER || kind == FLOAT || kind == DATE || kind == NAME
                || kind == VARIABLE || kind == FUNCTION || isOperator( "-", "!" );
    }


    private static boolean isUnaryWord( String word ) {
        for ( String unaryWord : UNARY_WORDS ) {
            if ( unaryWord.equalsIgnoreCase( word ) ) {
                return true;
            }
        }
        return false;
    }


    /**
     * Only OPERATOR tokens can match, so brackets and semicolons never count as operators here.
     */
    private boolean isOperator( String... operators ) {
        if ( kind != OPERATOR ) {
            return false;
        }
        for ( String operator : operators ) {
            if ( operator.equals( image ) ) {
                return true;
            }
        }
        return false;
    }


    private void expect( int expected, String description ) throws ParseException {
        if ( kind != expected ) {
            throw error( description );
        }
        next();
    }


    private ParseException error( String expected ) {
        // At the end of the text image is empty, so "<EOF>" is reported instead.
        String found = kind == EOF ? "<EOF>" : image;
        return new ParseException( "Encountered \"" + found + "\" at column " + column + ". Was expecting " + expected + "." );
    }


    private void read() throws ParseException {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[ 1024 ];
        try {
            int count;
            // The reader is drained in chunks of up to 1024 characters until read returns -1.
            while ( ( count = reader.read( buffer ) ) != -1 ) {
                builder.append( buffer, 0, count );
            }
        }
        catch ( IOException ex ) {
            // Only the message of the IOException is carried over into the ParseException.
            throw new ParseException( "Cannot read the formula: " + ex.getMessage() );
        }
        text = builder.toString();
    }


    // ---- tokens


    private void next() {
        while ( position < text.length() && Character.isWhitespace( text.charAt( position ) ) ) {
            position++;
        }
        // Taken after the blanks are skipped, so errors point at the token itself.
        column = position + 1;
        if ( position >= text.length() ) {
            kind = EOF;
            image = "";
            return;
        }
        char c = text.charAt( position );
        // At the last character, following is 0, which equals none of the characters tested below.
        char following = position + 1 < text.length() ? text.charAt( position + 1 ) : 0;

        if ( c == '"' ) {
            kind = STRING;
            image = string();
        }
        else if ( c == '(' || c == ')' || c == ';' ) {
            position++;
            kind = c == '(' ? LEFT : c == ')' ? RIGHT : SEMICOLON;
            image = String.valueOf( c );
        }
        else if ( c == '$' || c == '#' ) {
            position++;
            String name = name();
            // A '$' or '#' followed by a blank, a delimiter or the end of the text has no name and
            // stops scanning.
            if ( name.length() == 0 ) {
                throw new TokenMgrError( "Lexical error at column " + column + ": missing name after '" + c + "'." );
            }
            kind = c == '$' ? VARIABLE : FUNCTION;
            image = name;
        }
        else if ( ( c == '<' || c == '>' || c == '!' ) && following == '=' ) {
            position += 2;
            kind = OPERATOR;
            image = text.substring( position - 2, position );
        }
        else if ( DELIMITERS.indexOf( c ) != -1 ) {
            position++;
            kind = OPERATOR;
            image = String.valueOf( c );
        }
        else {
            String name = name();
            if ( name.length() == 0 ) {
                throw new TokenMgrError( "Lexical error at column " + column + ": unexpected character '" + c + "'." );
            }
            image = name;
            // The patterns are tried in order, so "12" is INTEGER, "1.5" is FLOAT, "1.2.3" is
            // DATE, and "12abc" or "Customer.Name" is NAME.
            if ( name.matches( "\\d+" ) ) {
                kind = INTEGER;
            }
            else if ( name.matches( "\\d+[.,]\\d+" ) ) {
                kind = FLOAT;
            }
            else if ( name.matches( "\\d{1,4}[.\\-/]\\d{1,2}[.\\-/]\\d{1,4}" ) ) {
                kind = DATE;
            }
            else {
                kind = NAME;
            }
        }
    }


    /**
     * A name or a dot-separated path of names, or a number.
     */
    private String name() {
        // Stops at the first blank or delimiter and can return an empty string when the first
        // character already ends the name.
        int start = position;
        while ( position < text.length() ) {
            char c = text.charAt( position );
            if ( Character.isWhitespace( c ) || DELIMITERS.indexOf( c ) != -1 ) {
                break;
            }
            position++;
        }
        return text.substring( start, position );
    }


    /**
     * A text in double quotes; \" stands for a quote.
     */
    private String string() {
        // Captured before scanning, so a missing quote is reported at the opening quote rather
        // than at the end of the text.
        int start = column;
        position++;
        StringBuilder result = new StringBuilder();
        while ( position < text.length() ) {
            char c = text.charAt( position );
            // Only a backslash in front of a quote is an escape; any other backslash is kept as it
            // stands, and "\"" at the very end leaves the string unclosed.
            if ( c == '\\' && position + 1 < text.length() && text.charAt( position + 1 ) == '"' ) {
                result.append( '"' );
                position += 2;
            }
            else if ( c == '"' ) {
                position++;
                return result.toString();
            }
            else {
                result.append( c );
                position++;
            }
        }
        throw new TokenMgrError( "Lexical error at column " + start + ": missing closing quote." );
    }

}
