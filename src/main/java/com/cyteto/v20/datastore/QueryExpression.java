package com.cyteto.v20.datastore;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.EmergencyFlags;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.impl.UserParameter;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One condition of a query, or a group of conditions combined with AND or OR. A condition
 * compares a field with a value ("Customer.Name = 'Peter'") or with a second field. Either kind
 * may be negated.
 * 
 * A field name "A.B" refers to field B of the document type A, which is usually reached through
 * the link field A of the queried document.
 * 
 * A string value can be a place holder: "$$$USERINPUT$$$:Name" is a user input named Name,
 * "$Name" is the field Name of the context item or the application variable Name.
 */
public class QueryExpression implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Value prefix of a user input.
     */
    public final static String USER_INPUT = "$$$USERINPUT$$$:";

    /**
     * Value prefix of a context reference or application variable.
     */
    public final static String CONTEXT = "$";

    /**
     * The wildcard value; a condition with it holds for every value.
     */
    public final static String WILDCARD = "*";

    /**
     * The comparator of a condition, one of the comparator codes of Value (0 EQUAL to 10
     * LINKS_TO).
     */
    public byte operator;

    /**
     * The parts of a group; empty for a single condition.
     */
    public List<QueryExpression> subExpressions = new ArrayList<QueryExpression>();

    /**
     * True for a single condition that compares a field with a value.
     */
    public boolean isSimpleExpression = false;

    /**
     * For a group: true to combine the parts with AND, false for OR.
     */
    private boolean and = true;

    private boolean negate = false;

    private String documentType;

    private String fieldName;

    private String documentType2;

    private String fieldName2;

    private Value value;

    /**
     * The value as given, before context references or inputs replaced it.
     */
    private Value contextFreeValue;


    public QueryExpression( QueryExpression original ) {
        operator = original.operator;
        isSimpleExpression = original.isSimpleExpression;
        and = original.and;
        negate = original.negate;
        documentType = original.documentType;
        fieldName = original.fieldName;
        documentType2 = original.documentType2;
        fieldName2 = original.fieldName2;
        value = original.value == null ? null : new Value( original.value );
        contextFreeValue = original.contextFreeValue == null ? null : new Value( original.contextFreeValue );
        for ( QueryExpression subExpression : original.subExpressions ) {
            subExpressions.add( new QueryExpression( subExpression ) );
        }
    }


    /**
     * From a query expression document. A document with SubExpressions (links to further
     * expression documents) is a group, combined with AND unless its And field is false. Any other
     * is a condition of FieldName, Operator ("=", "<" ...) and either Value or FieldName2. Negate
     * negates either kind.
     */
    public QueryExpression( Document document ) throws DataNotFoundException, AccessException {
        if ( document.hasValue( "Negate" ) ) {
            negate = document.booleanValue( "Negate" );
        }
        ValueList subDocuments = document.hasValue( "SubExpressions" ) ? document.collectionValue( "SubExpressions" ) : null;
        if ( subDocuments != null && subDocuments.size() > 0 ) {
            if ( document.hasValue( "And" ) ) {
                and = document.booleanValue( "And" );
            }
            for ( Value link : subDocuments ) {
                DocumentLink documentLink = link.documentLinkValue();
                subExpressions.add( new QueryExpression( document.getApplication().getDocument( documentLink ) ) );
            }
        }
        else {
            setField( document.stringValue( "FieldName" ) );
            operator = Value.comparator( document.stringValue( "Operator" ) );
            if ( document.hasValue( "FieldName2" ) && ! document.getValue( "FieldName2" ).isNull() ) {
                setField2( document.stringValue( "FieldName2" ) );
            }
            else if ( document.hasValue( "Value" ) ) {
                setValue( new Value( document.getValue( "Value" ) ) );
                isSimpleExpression = true;
            }
        }
    }


    /**
     * A condition comparing a field with a value.
     */
    public QueryExpression( String field, byte operator, Value operand ) {
        this( field, operator, operand, false );
    }


    public QueryExpression( String field, byte operator, Value operand, boolean negate ) {
        setField( field );
        this.operator = operator;
        setValue( operand );
        this.negate = negate;
        isSimpleExpression = true;
    }


    public QueryExpression( String field, Comparator.Type operator, Value operand ) {
        this( field, Comparator.toByte( operator ), operand );
    }


    /**
     * A condition comparing two fields. For LINKS_TO (10), field2 is a document type that the
     * link of field1 must point to.
     */
    public QueryExpression( byte operator, String field1, String field2 ) {
        this( operator, field1, field2, false );
    }


    public QueryExpression( byte operator, String field1, String field2, boolean negate ) {
        setField( field1 );
        this.operator = operator;
        setField2( field2 );
        this.negate = negate;
    }


    public QueryExpression( Comparator.Type operator, String field1, String field2 ) {
        this( Comparator.toByte( operator ), field1, field2 );
    }


    /**
     * A group. Null parts are left out.
     * 
     * @param and true to combine the parts with AND, false for OR
     */
    public QueryExpression( boolean and, QueryExpression... expressions ) {
        this( and, expressions, false );
    }


    public QueryExpression( boolean and, QueryExpression[] expressions, boolean negate ) {
        this.and = and;
        this.negate = negate;
        for ( QueryExpression expression : expressions ) {
            if ( expression != null ) {
                subExpressions.add( expression );
            }
        }
    }


    public QueryExpression( boolean and, Collection<QueryExpression> expressions ) {
        this( and, expressions.toArray( new QueryExpression[ expressions.size() ] ), false );
    }


    public QueryExpression( boolean and, QueryExpression expression1, QueryExpression expression2, boolean negate ) {
        this( and, new QueryExpression[] { expression1, expression2 }, negate );
    }


    public QueryExpression( boolean and, QueryExpression expression1, QueryExpression expression2,
            QueryExpression expression3, boolean negate ) {
        this( and, new QueryExpression[] { expression1, expression2, expression3 }, negate );
    }


    public QueryExpression( boolean and, QueryExpression expression1, QueryExpression expression2,
            QueryExpression expression3, QueryExpression expression4, boolean negate ) {
        this( and, new QueryExpression[] { expression1, expression2, expression3, expression4 }, negate );
    }


    public QueryExpression( boolean and, QueryExpression expression1, QueryExpression expression2,
            QueryExpression expression3, QueryExpression expression4, QueryExpression expression5, boolean negate ) {
        this( and, new QueryExpression[] { expression1, expression2, expression3, expression4, expression5 }, negate );
    }


    public QueryExpression( boolean and, QueryExpression expression1, QueryExpression expression2,
            QueryExpression expression3, QueryExpression expression4, QueryExpression expression5,
            QueryExpression expression6, boolean negate ) {
        this( and, new QueryExpression[] { expression1, expression2, expression3, expression4, expression5, expression6 }, negate );
    }


    public QueryExpression( boolean and, QueryExpression expression1, QueryExpression expression2,
            QueryExpression expression3, QueryExpression expression4, QueryExpression expression5,
            QueryExpression expression6, QueryExpression expression7, boolean negate ) {
        this( and, new QueryExpression[] { expression1, expression2, expression3, expression4, expression5, expression6, expression7 }, negate );
    }


    /**
     * "A.B" sets type A and field B; a quoted name (see Query.escapedName) is taken whole.
     */
    private void setField( String field ) {
        String[] parts = split( field );
        documentType = parts[ 0 ];
        fieldName = parts[ 1 ];
    }


    private void setField2( String field ) {
        String[] parts = split( field );
        documentType2 = parts[ 0 ];
        fieldName2 = parts[ 1 ];
    }


    private static String[] split( String field ) {
        if ( field == null ) {
            return new String[] { null, null };
        }
        if ( field.startsWith( "'" ) && field.endsWith( "'" ) && field.length() > 1 ) {
            return new String[] { null, Query.unescapedName( field ) };
        }
        int dot = field.indexOf( '.' );
        if ( dot == -1 ) {
            return new String[] { null, field };
        }
        return new String[] { Query.unescapedName( field.substring( 0, dot ) ), Query.unescapedName( field.substring( dot + 1 ) ) };
    }


    private boolean isGroup() {
        return subExpressions.size() > 0;
    }


    public String getDocumentType() {
        return documentType;
    }


    public void setDocumentType( String documentType ) {
        this.documentType = documentType;
    }


    public String getFieldName() {
        return fieldName;
    }


    public String getDocumentType2() {
        return documentType2;
    }


    public String getFieldName2() {
        return fieldName2;
    }


    public boolean hasField() {
        return fieldName != null && fieldName.length() > 0;
    }


    /**
     * True if the condition compares with a second field instead of a value.
     */
    public boolean hasField2() {
        return fieldName2 != null;
    }


    public boolean isWildcard() {
        return value != null && value.getType() == 0 && WILDCARD.equals( value.stringValue() );
    }


    public Comparator.Type getComparator() {
        return Comparator.fromByte( operator );
    }


    public Value getValue() {
        return value;
    }


    /**
     * The value for a comparison with a field of the given type: with a type, a copy converted to
     * it, except that a string stays a string for link and collection fields, which are matched
     * by text. Without a type, the value itself.
     */
    public Value getValue( Byte type ) {
        if ( value == null || type == null ) {
            return value;
        }
        Value result = new Value( value );
        // 0 string, 7 collection, 8 document link
        if ( ! ( value.getType() == 0 && ( type.byteValue() == 7 || type.byteValue() == 8 ) ) ) {
            result.convertTo( type.byteValue() );
        }
        return result;
    }


    /**
     * Also replaces the value as given, so setting a context keeps it.
     */
    public void setValue( Value value ) {
        this.value = value;
        this.contextFreeValue = value;
    }


    /**
     * Negates this expression in place.
     * 
     * @return this expression
     */
    public QueryExpression negate() {
        negate = ! negate;
        return this;
    }


    /**
     * Evaluates the expression for the item. Single conditions are decided by the evaluator.
     */
    public boolean evaluate( DataItem item, QueryExpressionEvaluator evaluator, EvaluationContext evaluationContext ) {
        if ( EmergencyFlags.useNewEvaluationContextForEachQueryExpression ) {
            evaluationContext = new EvaluationContext( evaluationContext.getApplication(), evaluationContext.getClientId() );
        }
        boolean result;
        if ( isGroup() ) {
            // AND stops at the first failing part, OR at the first passing one.
            result = and;
            for ( QueryExpression subExpression : subExpressions ) {
                if ( subExpression.evaluate( item, evaluator, evaluationContext ) != and ) {
                    result = ! and;
                    break;
                }
            }
        }
        else {
            result = evaluator.evaluate( item, this, evaluationContext );
        }
        return negate ? ! result : result;
    }


    /**
     * Matches the condition, without its negation, against the item's own fields. A condition
     * without a field matches if any field of the item does. A group is evaluated as a whole.
     * 
     * @return 1 for a match, 0 otherwise
     */
    public int matchCondition( DataItem item, boolean caseSensitive, EvaluationContext evaluationContext ) {
        if ( isGroup() ) {
            boolean result = evaluate( item, new QueryExpressionEvaluator() {

                @Override
                public boolean evaluate( DataItem item, QueryExpression expression, EvaluationContext evaluationContext ) {
                    return expression.matchCondition( item, caseSensitive, evaluationContext ) != 0;
                }

            }, evaluationContext );
            return ( negate ? ! result : result ) ? 1 : 0;
        }
        if ( isWildcard() ) {
            return 1;
        }
        if ( ! hasField() ) {
            Iterator<String> names = item.getNames();
            while ( names.hasNext() ) {
                if ( compare( item.get( names.next() ), value, caseSensitive ) ) {
                    return 1;
                }
            }
            return 0;
        }
        Value fieldValue = item.get( fieldName );
        if ( hasField2() ) {
            if ( operator == 10 ) {
                // LINKS_TO a document type
                DocumentLink link = fieldValue == null || fieldValue.isNull() ? null : fieldValue.documentLinkValue();
                return link != null && fieldName2.equals( link.getType() ) ? 1 : 0;
            }
            return compare( fieldValue, item.get( fieldName2 ), caseSensitive ) ? 1 : 0;
        }
        return compare( fieldValue, value, caseSensitive ) ? 1 : 0;
    }


    /**
     * LINKS_TO (10) compares a link field by equality and a collection by a shared entry.
     */
    private boolean compare( Value fieldValue, Value operand, boolean caseSensitive ) {
        if ( fieldValue == null ) {
            fieldValue = new Value( operand == null ? (byte) 0 : operand.getType() );
        }
        byte comparator = operator;
        if ( comparator == 10 ) {
            comparator = fieldValue.getType() == 7 ? (byte) 9 : (byte) 0;
        }
        return fieldValue.compareTo( comparator, operand, caseSensitive );
    }


    /**
     * The tokens of the expression in written order: brackets (1, 2), NOT (3), AND (4), OR (5)
     * and conditions (6).
     * 
     * @param negated true to write the whole expression negated
     * @param single true if the expression is the only one of its query; an AND group then needs
     *        no outer brackets
     */
    public List<QueryExpressionToken> flatten( boolean negated, boolean single ) {
        List<QueryExpressionToken> tokens = new ArrayList<QueryExpressionToken>();
        flatten( tokens, negated != negate, single );
        return tokens;
    }


    private void flatten( List<QueryExpressionToken> tokens, boolean negated, boolean single ) {
        if ( negated ) {
            tokens.add( new QueryExpressionToken( QueryExpressionToken.NOT ) );
        }
        if ( ! isGroup() ) {
            tokens.add( new QueryExpressionToken( QueryExpressionToken.CONDITION, this ) );
            return;
        }
        boolean brackets = negated || ! single || ! and;
        if ( brackets ) {
            tokens.add( new QueryExpressionToken( QueryExpressionToken.OPEN_BRACKET ) );
        }
        for ( int i = 0; i < subExpressions.size(); i++ ) {
            if ( i > 0 ) {
                tokens.add( new QueryExpressionToken( and ? QueryExpressionToken.AND : QueryExpressionToken.OR ) );
            }
            QueryExpression subExpression = subExpressions.get( i );
            subExpression.flatten( tokens, subExpression.negate, false );
        }
        if ( brackets ) {
            tokens.add( new QueryExpressionToken( QueryExpressionToken.CLOSE_BRACKET ) );
        }
    }


    /**
     * Replaces context references by the fields of the item; with null, the values as given come
     * back.
     */
    public void setContext( DataItem item ) {
        if ( contextFreeValue != null ) {
            value = contextFreeValue;
            String name = contextName( value );
            if ( item != null && name != null && item.has( name ) && item.get( name ) != null ) {
                value = new Value( item.get( name ) );
            }
        }
        for ( QueryExpression subExpression : subExpressions ) {
            subExpression.setContext( item );
        }
    }


    /**
     * True if a value as given refers to the context or an application variable.
     */
    public boolean isContextSensitive() {
        if ( contextName( contextFreeValue ) != null ) {
            return true;
        }
        for ( QueryExpression subExpression : subExpressions ) {
            if ( subExpression.isContextSensitive() ) {
                return true;
            }
        }
        return false;
    }


    /**
     * The name of a context reference "$Name", or null.
     */
    private static String contextName( Value value ) {
        String text = placeHolder( value );
        if ( text == null || text.startsWith( USER_INPUT ) ) {
            return null;
        }
        return text.substring( CONTEXT.length() );
    }


    /**
     * The name of a user input or context reference, or null.
     */
    private static String placeHolderName( Value value ) {
        String text = placeHolder( value );
        if ( text == null ) {
            return null;
        }
        if ( text.startsWith( USER_INPUT ) ) {
            text = text.substring( USER_INPUT.length() );
        }
        return text.startsWith( CONTEXT ) ? text.substring( CONTEXT.length() ) : text;
    }


    private static boolean isUserInput( Value value ) {
        String text = placeHolder( value );
        return text != null && text.startsWith( USER_INPUT );
    }


    private static String placeHolder( Value value ) {
        if ( value == null || value.getType() != 0 || value.isNull() ) {
            return null;
        }
        String text = value.stringValue();
        return text.startsWith( CONTEXT ) && text.length() > CONTEXT.length() ? text : null;
    }


    public QueryPlaceHolders getPlaceHolders() {
        QueryPlaceHolders placeHolders = new QueryPlaceHolders();
        String text = placeHolder( value );
        if ( text != null ) {
            placeHolders.add( text );
        }
        for ( QueryExpression subExpression : subExpressions ) {
            placeHolders.add( subExpression.getPlaceHolders() );
        }
        return placeHolders;
    }


    /**
     * Replaces the place holders that the defaults name by their default and returns the names
     * of the user inputs still open.
     */
    @Deprecated
    public List<String> getUserInputs( Map<String, String> defaults ) {
        return userInputs( defaults, true );
    }


    /**
     * The names of the user inputs that the defaults do not give; nothing is replaced.
     */
    public List<String> getUserInputs2( Map<String, String> defaults ) {
        return userInputs( defaults, false );
    }


    private List<String> userInputs( Map<String, String> defaults, boolean replace ) {
        List<String> result = new ArrayList<String>();
        String name = placeHolderName( value );
        if ( name != null ) {
            if ( defaults != null && defaults.containsKey( name ) ) {
                if ( replace ) {
                    value = new Value( defaults.get( name ) );
                }
            }
            else if ( isUserInput( value ) ) {
                result.add( name );
            }
        }
        for ( QueryExpression subExpression : subExpressions ) {
            result.addAll( subExpression.userInputs( defaults, replace ) );
        }
        return result;
    }


    /**
     * Fills the user inputs by name. The input is converted to the type of the field when the
     * template is known; for CONTAINS_ONE (9) a comma separated input gives a list of values.
     */
    public void setUserInputs( Map<String, String> inputs, Application application, Query query ) {
        if ( isUserInput( value ) ) {
            String name = placeHolderName( value );
            if ( inputs.containsKey( name ) ) {
                String input = inputs.get( name );
                DocumentField field = getField( application, query );
                if ( operator == 9 && input != null ) {
                    ValueList values = new ValueList();
                    for ( String part : input.split( "," ) ) {
                        values.add( typed( part.trim(), field ) );
                    }
                    value = new Value( values );
                }
                else {
                    value = typed( input, field );
                }
            }
        }
        for ( QueryExpression subExpression : subExpressions ) {
            subExpression.setUserInputs( inputs, application, query );
        }
    }


    /**
     * Link fields keep their input as text.
     */
    private static Value typed( String input, DocumentField field ) {
        Value result = new Value( input );
        if ( field != null && field.getType() != 7 && field.getType() != 8 ) {
            result.convertTo( field.getType() );
        }
        return result;
    }


    /**
     * The template field of the condition; null without application or template.
     */
    private DocumentField getField( Application application, Query query ) {
        if ( application == null || query == null || fieldName == null ) {
            return null;
        }
        String type = documentType != null ? documentType : query.getType();
        if ( type == null ) {
            return null;
        }
        DocumentTemplate template = application.getTemplate( query.getDatastoreName( application ), type );
        return template == null ? null : template.getField( fieldName );
    }


    /**
     * A parameter for every open user input. CONTAINS_ONE (9) allows several values.
     */
    public List<UserParameter> getUserInputFields() {
        List<UserParameter> result = new ArrayList<UserParameter>();
        if ( isUserInput( value ) ) {
            UserParameter parameter = new UserParameter();
            parameter.name = placeHolderName( value );
            parameter.documentType = documentType;
            parameter.field = fieldName;
            parameter.setAllowMultiSelect( operator == 9 );
            result.add( parameter );
        }
        for ( QueryExpression subExpression : subExpressions ) {
            result.addAll( subExpression.getUserInputFields() );
        }
        return result;
    }


    /**
     * The document types named by the conditions, also the target types of LINKS_TO.
     */
    public Set<String> getAllDocumentTypes() {
        Set<String> result = new HashSet<String>();
        if ( documentType != null ) {
            result.add( documentType );
        }
        if ( documentType2 != null ) {
            result.add( documentType2 );
        }
        if ( operator == 10 && fieldName2 != null ) {
            result.add( fieldName2 );
        }
        for ( QueryExpression subExpression : subExpressions ) {
            result.addAll( subExpression.getAllDocumentTypes() );
        }
        return result;
    }


    public void replaceDocumentType( String originalType, String newType ) {
        if ( originalType.equals( documentType ) ) {
            documentType = newType;
        }
        if ( originalType.equals( documentType2 ) ) {
            documentType2 = newType;
        }
        if ( operator == 10 && originalType.equals( fieldName2 ) ) {
            fieldName2 = newType;
        }
        for ( QueryExpression subExpression : subExpressions ) {
            subExpression.replaceDocumentType( originalType, newType );
        }
    }


    /**
     * The expression in IDQL, e.g. "Customer.Name = \"Peter\"" or "NOT ( A > 1 OR B < 2 )". User
     * inputs are written as ?Name, context references as $Name.
     * 
     * @param localized true for the captions of the application instead of the names
     * @param forceBrackets true to bracket groups also where it is not needed
     * @param single true if the expression is the only one of the query
     */
    public String toIdql( Query query, Application application, boolean localized, boolean forceBrackets, boolean single ) {
        return toIdql( query, application, null, localized, forceBrackets, single );
    }


    public String toIdql( Query query, String language, boolean localized, boolean forceBrackets, boolean single ) {
        return toIdql( query, null, language, localized, forceBrackets, single );
    }


    private String toIdql( Query query, Application application, String language, boolean localized,
            boolean forceBrackets, boolean single ) {
        StringBuilder result = new StringBuilder();
        if ( negate ) {
            result.append( " NOT" );
        }
        if ( isGroup() ) {
            boolean brackets = forceBrackets || negate || ! single || ! and;
            if ( brackets ) {
                result.append( " (" );
            }
            String sep = "";
            for ( QueryExpression subExpression : subExpressions ) {
                result.append( sep );
                result.append( subExpression.toIdql( query, application, language, localized, forceBrackets, false ) );
                sep = and ? " AND" : " OR";
            }
            if ( brackets ) {
                result.append( " )" );
            }
            return result.toString();
        }
        result.append( " " );
        result.append( field( query, application, language, localized, documentType, fieldName ) );
        result.append( " " );
        result.append( Value.comparatorName( operator ) );
        result.append( " " );
        if ( hasField2() ) {
            if ( operator == 10 ) {
                result.append( localized ? localizeType( application, language, fieldName2 ) : Query.escapedName( fieldName2 ) );
            }
            else {
                result.append( field( query, application, language, localized, documentType2, fieldName2 ) );
            }
        }
        else {
            result.append( literal( query, application, localized, value ) );
        }
        return result.toString();
    }


    private static String field( Query query, Application application, String language, boolean localized,
            String documentType, String fieldName ) {
        String name;
        if ( localized ) {
            name = application != null
                ? Query.localizeFieldName( application, query, documentType, fieldName )
                : Query.localizeFieldName( language, query, documentType, fieldName );
        }
        else {
            name = Query.escapedName( fieldName );
        }
        if ( documentType == null ) {
            return name;
        }
        return localizeType( application, language, localized ? documentType : null, documentType ) + "." + name;
    }


    private static String localizeType( Application application, String language, String documentType ) {
        return localizeType( application, language, documentType, documentType );
    }


    /**
     * The localized type if localizedType is given, else the escaped name.
     */
    private static String localizeType( Application application, String language, String localizedType, String documentType ) {
        if ( localizedType == null ) {
            return Query.escapedName( documentType );
        }
        return application != null
            ? Query.localizeDocumentType( application, localizedType )
            : Query.localizeDocumentType( language, localizedType );
    }


    private String literal( Query query, Application application, boolean localized, Value value ) {
        if ( value == null || value.isNull() ) {
            return "\"\"";
        }
        String text = placeHolder( value );
        if ( text != null ) {
            return ( text.startsWith( USER_INPUT ) ? "?" : CONTEXT ) + Query.escapedName( placeHolderName( value ) );
        }
        switch ( value.getType() ) {
            case 1: // integer
                return String.valueOf( value.longValue() );
            case 2: // float
                return String.valueOf( value.doubleValue() );
            case 3: // boolean
                return value.booleanValue() ? "TRUE" : "FALSE";
            case 7: // collection
                StringBuilder list = new StringBuilder( "(" );
                String sep = " ";
                for ( Value entry : value.collectionValue() ) {
                    list.append( sep ).append( literal( query, application, localized, entry ) );
                    sep = " , ";
                }
                return list.append( " )" ).toString();
            default:
                String string = value.stringValue();
                if ( localized && application != null && value.getType() == 0 ) {
                    string = Query.localizeValue( application, query, documentType, fieldName, string );
                }
                return "\"" + string.replace( "\\", "\\\\" ).replace( "\"", "\\\"" ) + "\"";
        }
    }


    /**
     * The expression as an indented tree, one condition a line.
     */
    public String toTree( String indent, String prefix ) {
        StringBuilder tree = new StringBuilder( indent + prefix );
        if ( ! isGroup() ) {
            tree.append( toIdql( null, null, null, false, false, true ) );
            return tree.toString();
        }
        if ( negate ) {
            tree.append( " NOT" );
        }
        tree.append( and ? " AND" : " OR" );
        int index = 1;
        for ( QueryExpression subExpression : subExpressions ) {
            tree.append( "\n" );
            tree.append( subExpression.toTree( indent + "  ", prefix + index + ":" ) );
            index++;
        }
        return tree.toString();
    }

}
