/*
 * Parses one IDQL line into a Query with a hand-written scanner and recursive descent. read copies
 * the whole reader into text once; next then scans one token at a time from position into token,
 * and each grammar method tests token.kind, consumes tokens through next and builds
 * QueryExpression trees. orExpression, andExpression and unaryExpression make NOT bind tightest
 * and AND closer than OR. openAndGroups remembers AND groups built without brackets, so one_line
 * can split a top-level group into separate query conditions. In localized mode, typeName and
 * fieldNameBack map captions back using the datastore and types already set on the query.
 */
package com.cyteto.v20.parser.query;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.locale.Captions;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Reads one line of IDQL, the text form that Query.toIdql writes:
 * 
 * <pre>
 * [datastore.]Type1 + Type2 : [DISTINCT] condition [AND condition ...] [SORT field [DESC] , ...] [SHOW field , ...]
 * </pre>
 * 
 * A condition is "field operator operand", "NOT condition" or a bracketed group of conditions
 * joined by AND and OR (AND binds closer). A field is "name" or "Type.name"; names with blanks,
 * dots, brackets or quotes are written in single quotes with '' for a quote. The operators are
 * the short comparator names (=, !=, &lt;, &lt;=, &gt;, &gt;=, ~*, *~, ~, contains, -&gt;) and the words
 * LIKE, STARTS_WITH, ENDS_WITH and CONTAINS. An operand is a string in double quotes (\" and \\
 * escaped), a number, TRUE or FALSE, a list "( a , b )", a user input ?Name, a context reference
 * or application variable $Name, a second field, or after -&gt; a document type.
 * 
 * In localized mode the type and field names are the captions of the application's language and
 * are translated back to the names; a caption that cannot be translated back is taken as a name.
 */
public class QueryParser implements QueryParserConstants {

    /**
     * Kinds of the punctuation tokens, used beside those of QueryParserConstants; next computes
     * the kinds of ".", ":", "(" and ")" as DOT plus the index in ".:()", so DOT, COLON, LEFT and
     * RIGHT must stay consecutive in this order.
     */
    private static final int DOT = 43;
    private static final int COLON = 44;
    private static final int LEFT = 45;
    private static final int RIGHT = 46;
    private static final int ARROW = 47;
    private static final int COMMA = 48;

    /**
     * The characters that end a name written without quotes.
     */
    private static final String DELIMITERS = ".:(),\"'=!<>~?$+";

    /**
     * The text is stored with quotes and escapes already removed, and the column is 1-based, for
     * error messages.
     */
    private static class Token {
        int kind;
        String image;
        int column;

        Token( int kind, String image, int column ) {
            this.kind = kind;
            this.image = image;
            this.column = column;
        }
    }

    private final Reader reader;

    private String text;

    /**
     * Index of the next unscanned character in text; next moves it past each token it builds.
     */
    private int position;

    /**
     * The lookahead token: grammar methods inspect it and call next only once they accept it, so
     * an error reports the token that did not fit.
     */
    private Token token;

    private boolean localizedMode = false;

    private Application application;

    /**
     * fieldNameBack reads its datastore and types, so these are set before any condition is
     * parsed.
     */
    private Query query;

    /**
     * The AND groups read without brackets.
     */
    private final Set<QueryExpression> openAndGroups = Collections.newSetFromMap( new IdentityHashMap<QueryExpression, Boolean>() );


    public QueryParser( Reader reader ) {
        this.reader = reader;
    }


    /**
     * True to read the captions of the application's language instead of the names.
     */
    public void setLocalizedMode( boolean localizedMode ) {
        this.localizedMode = localizedMode;
    }


    /**
     * Parses the whole text as one query.
     * 
     * @param application translates captions back in localized mode; may be null
     */
    public Query one_line( Application application ) throws ParseException {
        this.application = application;
        read();
        // position is reset so the scanner starts at the first character of the text just read;
        // next then loads the first lookahead token.
        position = 0;
        next();
        query = new Query();

        // A leading ":" means the query names no type. Otherwise the first name is a datastore
        // only if a dot follows, e.g. "main.Person + Address :" sets datastore "main" and the
        // types Person and Address.
        if ( token.kind != COLON ) {
            String type = name();
            if ( token.kind == DOT ) {
                next();
                query.setDatastore( type );
                type = name();
            }
            query.addType( typeName( type ) );
            while ( token.kind == PLUS ) {
                next();
                query.addType( typeName( name() ) );
            }
        }
        expect( COLON, "\":\"" );

        // The words are compared case-sensitively in isWord, so "distinct", "sort" or "show" in
        // lower case are read as field names.
        if ( isWord( "DISTINCT" ) ) {
            next();
            query.setDistinct( true );
        }

        // Conditions are optional: a line ending after ":" or going straight to SORT or SHOW gives
        // a query without any.
        if ( token.kind != EOF && ! isWord( "SORT" ) && ! isWord( "SHOW" ) ) {
            QueryExpression expression = orExpression();
            for ( QueryExpression part : topLevelParts( expression ) ) {
                query.addQueryExpression( part );
            }
        }

        // "SORT Name DESC, Age" calls sort("Name", false) and then sort("Age", true); ASC is
        // accepted and means the same as no word.
        if ( isWord( "SORT" ) ) {
            do {
                next();
                String field = pathName();
                boolean ascending = true;
                if ( isWord( "DESC" ) ) {
                    next();
                    ascending = false;
                }
                else if ( isWord( "ASC" ) ) {
                    next();
                }
                query.sort( field, ascending );
            } while ( token.kind == COMMA );
        }

        if ( isWord( "SHOW" ) ) {
            List<String> displayFields = new ArrayList<String>();
            do {
                next();
                displayFields.add( pathName() );
            } while ( token.kind == COMMA );
            query.setDisplayFields( displayFields );
        }

        // A leftover token, e.g. two conditions not joined by AND or OR, ends the parse with this
        // error.
        if ( token.kind != EOF ) {
            throw error( "\"AND\", \"OR\", \"SORT\", \"SHOW\" or the end of the line" );
        }
        return query;
    }


    /**
     * A top-level AND group without brackets stands for the conditions of the query, which toIdql
     * joins with AND.
     */
    private List<QueryExpression> topLevelParts( QueryExpression expression ) {
        List<QueryExpression> parts = new ArrayList<QueryExpression>();
        // "a = 1 AND b = 2" gives two query conditions, while "(a = 1 AND b = 2)" gives one,
        // because unaryExpression removed the bracketed group from the set; a top-level OR group
        // is always added whole.
        if ( openAndGroups.contains( expression ) ) {
            parts.addAll( expression.subExpressions );
        }
        else {
            parts.add( expression );
        }
        return parts;
    }


    private QueryExpression orExpression() throws ParseException {
        List<QueryExpression> parts = new ArrayList<QueryExpression>();
        parts.add( andExpression() );
        while ( isWord( "OR" ) ) {
            next();
            parts.add( andExpression() );
        }
        // A single operand is returned as it is, so no group with one member is ever built.
        if ( parts.size() == 1 ) {
            return parts.get( 0 );
        }
        return new QueryExpression( false, parts );
    }


    private QueryExpression andExpression() throws ParseException {
        List<QueryExpression> parts = new ArrayList<QueryExpression>();
        parts.add( unaryExpression() );
        while ( isWord( "AND" ) ) {
            next();
            parts.add( unaryExpression() );
        }
        if ( parts.size() == 1 ) {
            return parts.get( 0 );
        }
        QueryExpression group = new QueryExpression( true, parts );
        // The set compares by identity, so only this exact object counts as an open group.
        openAndGroups.add( group );
        return group;
    }


    private QueryExpression unaryExpression() throws ParseException {
        // "NOT" and a lone "!" have the same effect; the recursion allows repeats such as "NOT ! a
        // = 1".
        if ( isWord( "NOT" ) || token.kind == UNARY_OPERATOR ) {
            next();
            return unaryExpression().negate();
        }
        if ( token.kind == LEFT ) {
            next();
            QueryExpression expression = orExpression();
            expect( RIGHT, "\")\"" );
            // A bracketed group stays one condition of the query.
            openAndGroups.remove( expression );
            return expression;
        }
        return condition();
    }


    private QueryExpression condition() throws ParseException {
        String[] field = fieldName();
        byte operator = operator();
        // For this comparator the operand is a type name, translated back and escaped, not a
        // value.
        if ( operator == 10 ) {
            String type = typeName( name() );
            return new QueryExpression( operator, fieldString( field ), Query.escapedName( type ) );
        }
        // TRUE and FALSE are checked first, in any case, because the next branch would take them
        // as a second field name.
        if ( token.kind == IDENTIFIER && ( token.image.equalsIgnoreCase( "TRUE" ) || token.image.equalsIgnoreCase( "FALSE" ) ) ) {
            return new QueryExpression( fieldString( field ), operator, literal() );
        }
        // A bare or quoted name as operand compares two fields, e.g. "Start < End".
        if ( token.kind == IDENTIFIER || token.kind == ESCAPED_IDENTIFIER ) {
            String[] field2 = fieldName();
            return new QueryExpression( operator, fieldString( field ), fieldString( field2 ) );
        }
        return new QueryExpression( fieldString( field ), operator, literal() );
    }


    /**
     * The field in the form QueryExpression reads: "Type.name", or the escaped name alone.
     */
    private static String fieldString( String[] field ) {
        if ( field[ 0 ] == null ) {
            return Query.escapedName( field[ 1 ] );
        }
        // The parts are joined as they are unless the type contains a dot or either part starts
        // with a quote; then Query.escapedName escapes both.
        if ( field[ 0 ].indexOf( '.' ) == -1 && ! field[ 0 ].startsWith( "'" ) && ! field[ 1 ].startsWith( "'" ) ) {
            return field[ 0 ] + "." + field[ 1 ];
        }
        return Query.escapedName( field[ 0 ] ) + "." + Query.escapedName( field[ 1 ] );
    }


    private byte operator() throws ParseException {
        String image = token.image;
        byte operator;
        if ( token.kind == BINARY_OPERATOR || token.kind == ARROW ) {
            // Value.comparator maps the symbol, and also "->" from an ARROW token, to its
            // comparator code.
            operator = Value.comparator( image );
        }
        else if ( token.kind == IDENTIFIER && image.equalsIgnoreCase( "contains" ) ) {
            operator = Value.CONTAINS_ONE;
        }
        else if ( token.kind == IDENTIFIER && image.equals( "LIKE" ) ) {
            operator = Value.CONTAINS;
        }
        else if ( token.kind == IDENTIFIER && image.equals( "STARTS_WITH" ) ) {
            operator = Value.STARTS_WITH;
        }
        else if ( token.kind == IDENTIFIER && image.equals( "ENDS_WITH" ) ) {
            operator = Value.ENDS_WITH;
        }
        else {
            throw error( "a comparator" );
        }
        next();
        return operator;
    }


    private Value literal() throws ParseException {
        Token literal = token;
        switch ( literal.kind ) {
            case STRING_LITERAL:
            // Dates stay text, e.g. "31.12.2020" becomes the string value "31.12.2020".
            case DATE:
                next();
                return new Value( literal.image );
            case INTEGER_LITERAL:
                next();
                try {
                    // Integers too long for a long, e.g. "99999999999999999999", fall back to a
                    // double.
                    return new Value( Long.parseLong( literal.image ) );
                }
                catch ( NumberFormatException ex ) {
                    return new Value( Double.parseDouble( literal.image ) );
                }
            case FLOAT_LITERAL:
                next();
                return new Value( Double.parseDouble( literal.image ) );
            case INPUT:
            case ESCAPED_INPUT:
                next();
                // The name is stored without "?" or quotes, after the USER_INPUT prefix, e.g.
                // "?Age" gives USER_INPUT + "Age".
                return new Value( QueryExpression.USER_INPUT + literal.image );
            case CONTEXT:
            case ESCAPED_CONTEXT:
                next();
                return new Value( QueryExpression.CONTEXT + literal.image );
            case IDENTIFIER:
                if ( literal.image.equalsIgnoreCase( "TRUE" ) || literal.image.equalsIgnoreCase( "FALSE" ) ) {
                    next();
                    return new Value( literal.image.equalsIgnoreCase( "TRUE" ) );
                }
                // Any other name is no value and falls through to the error below.
                break;
            case LEFT:
                next();
                ValueList list = new ValueList();
                // "()" gives an empty list; each element is read by literal again, so lists may be
                // nested.
                if ( token.kind != RIGHT ) {
                    list.add( literal() );
                    while ( token.kind == COMMA ) {
                        next();
                        list.add( literal() );
                    }
                }
                expect( RIGHT, "\")\"" );
                return new Value( list );
            default:
                break;
        }
        throw error( "a value" );
    }


    /**
     * A field as type (null without one) and name, translated back in localized mode.
     */
    private String[] fieldName() throws ParseException {
        String first = name();
        String type = null;
        String field = first;
        if ( token.kind == DOT ) {
            type = first;
            StringBuilder rest = new StringBuilder();
            String sep = "";
            // Only the first part is the type: "Person.Address.City" gives type "Person" and name
            // "Address.City".
            while ( token.kind == DOT ) {
                next();
                rest.append( sep ).append( name() );
                sep = ".";
            }
            field = rest.toString();
            // The type is translated only after the whole path is read, since the path needs the
            // name as written.
            type = typeName( type );
        }
        return new String[] { type, fieldNameBack( type, field ) };
    }


    /**
     * A sort or display field: "Type.name" or "name", unescaped.
     */
    private String pathName() throws ParseException {
        String[] field = fieldName();
        return field[ 0 ] == null ? field[ 1 ] : field[ 0 ] + "." + field[ 1 ];
    }


    private String name() throws ParseException {
        if ( token.kind != IDENTIFIER && token.kind != ESCAPED_IDENTIFIER ) {
            throw error( "a name" );
        }
        String name = token.image;
        next();
        return name;
    }


    private String typeName( String type ) {
        if ( ! localizedMode || application == null ) {
            return type;
        }
        String back = application.getCaptionBack( Captions.NAMES_CATEGORY, type );
        // A missing or empty caption translation keeps the caption itself as the name.
        return back == null || back.length() == 0 ? type : back;
    }


    private String fieldNameBack( String type, String field ) {
        if ( ! localizedMode || application == null ) {
            return field;
        }
        DocumentTemplate template = null;
        try {
            // The template comes from the field's own type, or from the query's only type; with
            // several types and no prefix none is used. A RuntimeException during the lookup also
            // leaves the template null, and the general caption translation below is used instead.
            String datastore = query.getDatastore() == null ? application.getCurrentDatastore().getName() : query.getDatastore();
            if ( type != null ) {
                template = application.getTemplate( datastore, type );
            }
            else if ( query.getTypeCount() == 1 ) {
                template = application.getTemplate( datastore, query.getType( 0 ) );
            }
        }
        catch ( RuntimeException ex ) {
            template = null;
        }
        if ( template != null ) {
            // -1 means the template has no field with this caption.
            int index = template.getIndexForLocalizedField( field, application );
            if ( index != -1 ) {
                return template.getField( index ).getName();
            }
        }
        String back = application.getCaptionBack( Captions.NAMES_CATEGORY, field );
        return back == null || back.length() == 0 ? field : back;
    }


    private boolean isWord( String word ) {
        // Only unquoted names count, so a quoted 'AND' is read as a field name.
        return token.kind == IDENTIFIER && token.image.equals( word );
    }


    private void expect( int kind, String expected ) throws ParseException {
        if ( token.kind != kind ) {
            throw error( expected );
        }
        next();
    }


    private ParseException error( String expected ) {
        String found = token.kind == EOF ? "<EOF>" : token.image;
        return new ParseException( "Encountered \"" + found + "\" at column " + token.column + ". Was expecting " + expected + "." );
    }


    private void read() throws ParseException {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[ 1024 ];
        try {
            int count;
            // The whole reader is consumed before scanning, so a line split into several chunks is
            // still parsed as one text.
            while ( ( count = reader.read( buffer ) ) != -1 ) {
                builder.append( buffer, 0, count );
            }
        }
        catch ( IOException ex ) {
            throw new ParseException( "Cannot read the query: " + ex.getMessage() );
        }
        text = builder.toString();
    }


    // ---- tokens


    private void next() throws ParseException {
        while ( position < text.length() && Character.isWhitespace( text.charAt( position ) ) ) {
            position++;
        }
        int start = position;
        // The column is 1-based: a token at index 0 is reported at column 1.
        int column = start + 1;
        if ( position >= text.length() ) {
            // At the end of the text every further call gives an EOF token again.
            token = new Token( EOF, "", column );
            return;
        }
        char c = text.charAt( position );
        // 0 stands for "no next character" and matches none of the characters tested below.
        char following = position + 1 < text.length() ? text.charAt( position + 1 ) : 0;

        if ( c == '"' ) {
            token = new Token( STRING_LITERAL, quoted( '"' ), column );
        }
        else if ( c == '\'' ) {
            token = new Token( ESCAPED_IDENTIFIER, quoted( '\'' ), column );
        }
        else if ( c == '?' || c == '$' ) {
            // "?Age" gives an INPUT token "Age", and "$'My Var'" an ESCAPED_CONTEXT token "My
            // Var".
            position++;
            boolean escaped = position < text.length() && text.charAt( position ) == '\'';
            String name = escaped ? quoted( '\'' ) : plainName();
            if ( name.length() == 0 ) {
                throw new ParseException( "Missing name after \"" + c + "\" at column " + column + "." );
            }
            int kind = c == '?' ? ( escaped ? ESCAPED_INPUT : INPUT ) : ( escaped ? ESCAPED_CONTEXT : CONTEXT );
            token = new Token( kind, name, column );
        }
        else if ( Character.isDigit( c ) || ( c == '-' && Character.isDigit( following ) ) ) {
            token = number( column );
        }
        else if ( c == '-' && following == '>' ) {
            position += 2;
            token = new Token( ARROW, "->", column );
        }
        else if ( c == '!' || c == '<' || c == '>' ) {
            // A lone "!" is the NOT sign, while "!=", "<=" and ">=" are two-character comparators.
            position += following == '=' ? 2 : 1;
            String image = text.substring( start, position );
            token = new Token( image.equals( "!" ) ? UNARY_OPERATOR : BINARY_OPERATOR, image, column );
        }
        else if ( c == '=' ) {
            position++;
            token = new Token( BINARY_OPERATOR, "=", column );
        }
        else if ( c == '~' ) {
            position += following == '*' ? 2 : 1;
            token = new Token( BINARY_OPERATOR, text.substring( start, position ), column );
        }
        else if ( c == '*' && following == '~' ) {
            position += 2;
            token = new Token( BINARY_OPERATOR, "*~", column );
        }
        else if ( c == '+' ) {
            position++;
            token = new Token( PLUS, "+", column );
        }
        else if ( c == '.' || c == ':' || c == '(' || c == ')' || c == ',' ) {
            position++;
            // "." maps to DOT, ":" to COLON, "(" to LEFT and ")" to RIGHT.
            token = new Token( c == ',' ? COMMA : DOT + ".:()".indexOf( c ), String.valueOf( c ), column );
        }
        else {
            String name = plainName();
            if ( name.length() == 0 ) {
                throw new ParseException( "Lexical error at column " + column + ": unexpected character '" + c + "'." );
            }
            token = new Token( IDENTIFIER, name, column );
        }
    }


    private String plainName() {
        int start = position;
        while ( position < text.length() ) {
            char c = text.charAt( position );
            char following = position + 1 < text.length() ? text.charAt( position + 1 ) : 0;
            // The name also stops before "->" and "*~", so "a->Type" and "a*~\"x\"" split into
            // name, operator and operand; a lone "-" or "*" stays inside the name.
            if ( Character.isWhitespace( c ) || DELIMITERS.indexOf( c ) != -1 || ( c == '-' && following == '>' ) || ( c == '*' && following == '~' ) ) {
                break;
            }
            position++;
        }
        return text.substring( start, position );
    }


    /**
     * Reads a text in the given quotes. In double quotes \" and \\ stand for the character; in
     * single quotes a doubled quote does.
     */
    private String quoted( char quote ) throws ParseException {
        // The column of the opening quote is kept for the error when no closing quote follows.
        int column = position + 1;
        position++;
        StringBuilder result = new StringBuilder();
        while ( position < text.length() ) {
            char c = text.charAt( position );
            char following = position + 1 < text.length() ? text.charAt( position + 1 ) : 0;
            // In double quotes only \" and \\ are escapes; any other backslash is kept with the
            // character after it.
            if ( quote == '"' && c == '\\' && ( following == '"' || following == '\\' ) ) {
                result.append( following );
                position += 2;
            }
            else if ( c == quote && quote == '\'' && following == '\'' ) {
                result.append( quote );
                position += 2;
            }
            else if ( c == quote ) {
                position++;
                return result.toString();
            }
            else {
                result.append( c );
                position++;
            }
        }
        throw new ParseException( "Lexical error at column " + column + ": missing closing " + quote + "." );
    }


    /**
     * An integer, a float ("1.5", "2.0E10") or a date ("31.12.2020", "2020-12-31").
     */
    private Token number( int column ) {
        int start = position;
        if ( text.charAt( position ) == '-' ) {
            position++;
        }
        skipDigits();
        int kind = INTEGER_LITERAL;
        // A dot counts only before a digit, so "1." followed by a non-digit stays an integer and
        // the dot becomes a DOT token.
        if ( isAt( '.' ) && nextIsDigit() ) {
            position++;
            skipDigits();
            kind = FLOAT_LITERAL;
            // A second dot with digits makes a date: "1.5" is a float, "31.12.2020" a date.
            if ( isAt( '.' ) && nextIsDigit() ) {
                position++;
                skipDigits();
                kind = DATE;
            }
        }
        else if ( isAt( '-' ) && nextIsDigit() ) {
            // The loop takes date and time parts, e.g. "2020-12-31T10:30:00" becomes one DATE
            // token.
            while ( ( isAt( '-' ) || isAt( ':' ) || isAt( 'T' ) ) && nextIsDigit() ) {
                position++;
                skipDigits();
            }
            kind = DATE;
        }
        // An exponent counts only with digits after it, e.g. "2.0E10" or "3e-2"; in "2E" position
        // goes back to the "E", which is then scanned as a name.
        if ( kind != DATE && ( isAt( 'E' ) || isAt( 'e' ) ) ) {
            int mark = position;
            position++;
            if ( isAt( '-' ) || isAt( '+' ) ) {
                position++;
            }
            if ( position < text.length() && Character.isDigit( text.charAt( position ) ) ) {
                skipDigits();
                kind = FLOAT_LITERAL;
            }
            else {
                position = mark;
            }
        }
        return new Token( kind, text.substring( start, position ), column );
    }


    private boolean isAt( char c ) {
        return position < text.length() && text.charAt( position ) == c;
    }


    private boolean nextIsDigit() {
        return position + 1 < text.length() && Character.isDigit( text.charAt( position + 1 ) );
    }


    private void skipDigits() {
        while ( position < text.length() && Character.isDigit( text.charAt( position ) ) ) {
            position++;
        }
    }

}
