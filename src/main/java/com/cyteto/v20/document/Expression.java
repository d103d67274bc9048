/*
 * Represents a parsed expression as a tree of nodes, each of one kind selected by `type`: a
 * constant, a document field path, a `$` variable, a unary or binary operator over
 * sub-expressions, or a named function over parameter expressions. `parse` builds the tree through
 * ExpressionParser, and the private `toString` prints it back, optionally translating field paths
 * between system and localized form and collecting them in a DocumentCaptionPathProcessor. `eval`
 * walks the tree recursively. It resolves fields through document links, preferring documents held
 * in an EvaluationContext, and may convert money fields to the context's target currency.
 * Operators combine the child values in place and keep the earlier timestamp.
 */
package com.cyteto.v20.document;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationValues;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.document.expression.EvaluationException;
import com.cyteto.v20.document.expression.ExpressionFunction;
import com.cyteto.v20.document.expression.ExpressionFunctions;
import com.cyteto.v20.document.expression.FunctionContext;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.SessionTemplates;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.gui.cgi.impl.MoneyField;
import com.cyteto.v20.locale.DocumentCaptionPathProcessor;
import com.cyteto.v20.locale.LocalizationException;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.parser.report.ExpressionParser;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.NumberUtils;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Expression implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Select how the private `toString` renders FIELD paths: unchanged, retranslated to system form,
   * or translated to local form.
   */
  public final static byte LOCALIZATION_ACTION_NOTHING = 0;
  public final static byte LOCALIZATION_ACTION_TO_SYSTEM = 1;
  public final static byte LOCALIZATION_ACTION_TO_LOCAL = 2;

  /**
   * Node kinds stored in `type`; `eval`, `toString` and the tree walkers branch on these values.
   */
  public static byte CONSTANT = 0;
  public static byte FIELD = 1;
  public static byte UNARY = 2;
  public static byte BINARY = 3;
  public static byte VARIABLE = 4; // field from variables, starts with $
  public static byte FUNCTION = 5; // function call

  /**
   * Set only for CONSTANT nodes.
   */
  private Value constant;

  /**
   * Holds the path for FIELD nodes, and for VARIABLE nodes the variable name without its leading
   * `$`.
   */
  private String fieldNamePath;

  private ExpressionOperator operator;
  private Expression sub1;
  private Expression sub2;
  private byte type;

  private String functionName;
  private List<Expression> parameters;


  public Expression( Value constant ) {

    this.constant = constant;

    type = Expression.CONSTANT;

  } // Expression Value


  /**
   * The text decides the node kind: `$rate` becomes a VARIABLE named `rate`, which is looked up in
   * ApplicationValues and printed back as `$rate`, while any other text becomes a FIELD path.
   */
  public Expression( String fieldName ) {

    this.fieldNamePath = fieldName;

    if ( fieldNamePath.startsWith( "$" ) ) {

      type = Expression.VARIABLE;
      fieldNamePath = fieldNamePath.substring( 1 );

    } // if is variable
    else {

      type = Expression.FIELD;

    } // else is field

  } // Expression String


  /**
   * The operator name is resolved case-insensitively through ExpressionOperator.forText, so an
   * unknown name throws IllegalArgumentException before the node is built.
   */
  public Expression( String operatorName, Expression sub1 ) {
    this( operator( operatorName ), sub1 );
  } // Expression String Expression


  public Expression( String functionName, List< Expression > parameters ) {

    type = FUNCTION;
    this.functionName = functionName;
    this.parameters = parameters;

  } // Expression String List<Expression>


  /**
   * Accepts only operators whose isUnary holds, which includes SUB for a leading minus; any other
   * operator throws NullPointerException with an assertion message.
   */
  public Expression( byte operator, Expression sub1 ) {

    if ( !isUnary( operator ) ) {
      throw new NullPointerException( "Assertion failed: " +
          "operator " + operatorName( operator ) +
          " is not unary" );
    }

    this.operator = ExpressionOperator.forLegacy( operator );
    this.sub1 = sub1;

    type = Expression.UNARY;

  } // Expression byte Expression


  public Expression( Expression sub1, String operatorName, Expression sub2 ) {
    this( sub1, operator( operatorName ), sub2 );
  } // Expression String Expression


  /**
   * Accepts only binary operators; a unary-only operator such as NEG throws NullPointerException
   * with an assertion message.
   */
  public Expression( Expression sub1, byte operator, Expression sub2 ) {

    if ( !isBinary( operator ) ) {
      throw new NullPointerException( "Assertion failed: " +
          "operator " + operatorName( operator ) +
          " is not binary" );
    }

    this.sub1 = sub1;
    this.operator = ExpressionOperator.forLegacy( operator );
    this.sub2 = sub2;

    type = Expression.BINARY;

  } // Expression byte Expression


  public static Expression parse( String text )

      throws ParseException {

    // Null or blank text gives a CONSTANT node instead of a parse error.
    if ( text == null || text.trim().length() == 0 )
      return new Expression( new Value( (byte) 0 ) );

    // Turns the two-character escapes backslash-n, backslash-r and backslash-t into real control
    // characters. `toString` does the reverse for string constants, so printed text can be parsed
    // again.
    text = J.replace( text, "\\n", "\n" );
    text = J.replace( text, "\\r", "\r" );
    text = J.replace( text, "\\t", "\t" );

    ExpressionParser parser = new ExpressionParser( new StringReader( text ) );

    return parser.parseLine();

  } // parse


  public DatedValue eval( EvaluationContext context, FigureParam param, boolean useAccessControl, FigureAgeDefinition maxAge, ApplicationValues variables )

      throws AccessException,
      DataNotFoundException,
      EvaluationException {

    return eval( context, param, useAccessControl, maxAge, variables, false );

  } // eval


  /**
   * Evaluates this node after evaluating its children, passing every argument unchanged down the
   * tree.
   */
  public DatedValue eval( EvaluationContext context, FigureParam param, boolean useAccessControl, FigureAgeDefinition maxAge, ApplicationValues variables, boolean localized )

      throws AccessException,
      DataNotFoundException,
      EvaluationException {

    // Returns a new Value built from the stored constant, with no timestamp.
    if ( type == Expression.CONSTANT )
      return new SimpleDatedValue( new Value( constant ), null );

    // A null variables map or an unknown name gives a dated value that holds null, not an
    // exception.
    if ( type == Expression.VARIABLE ) {
      Value replacement = null;
      if ( variables != null ) {
        replacement = variables.get( fieldNamePath );
        if ( replacement != null )
          replacement = new Value( replacement );
      }
      return new SimpleDatedValue( replacement, null );
    }

    if ( type == Expression.FIELD ) {

      // FIELD nodes need a document to start from; the variables-only `eval` passes none, so
      // fields fail there.
      if ( param == null )
        throw new NullPointerException( "Cannot evaluate expression for 'null' document." );

      String path = fieldNamePath;

      DatedValue value = null;

      Document document = param.getDocument();

      // Resolves the path to the document that holds the last field, then finds that field's index
      // in it.
      Document linkedDocument = document.followLinks( path, false, localized, param, false, useAccessControl );

      int index = document.getLinkedIndex( linkedDocument, path, false, localized );

      // Check evaluation context first
      if ( context != null && linkedDocument != null ) {
        // When the context holds a document under the same link, that document takes precedence
        // over the stored one, and its value at the resolved index is read with maxAge.
        DocumentLink link = linkedDocument.createDocumentLink();
        if ( context.hasDocument( link ) ) {
          linkedDocument = context.getDocument( link );
          value = linkedDocument.getValue( index, param, maxAge );
        }
      } // if linked document exists

      // Actual value not found in context (or context missing)
      // therefore retrieve current document value
      if ( value == null ) {
        // Used when there is no context, no linked document, no matching context entry, or no
        // value in the context copy.
        value = document.getLinkedValue( linkedDocument, path, false, localized, param, maxAge, useAccessControl );
      } // if no value in context found

      // Currency conversion applies to values from both sources.
      value = convertToCurrency( context, linkedDocument, index, value );

      if ( value != null )
        return new SimpleDatedValue( value );

      // A missing field gives a dated value wrapping a null Value rather than null, unlike the
      // operator branches, which return null.
      return new SimpleDatedValue( new Value( (Value) null ), null );

    } // if type is FIELD

    if ( type == Expression.UNARY ) {

      DatedValue calcValue = sub1 == null ? null : sub1.eval( context, param, useAccessControl, maxAge, variables, localized );

      if ( calcValue != null && calcValue.getValue() != null ) {

        Value value = calcValue.getValue();

        // apply changes the child's Value in place; that same object is returned with the child's
        // timestamp. A child without a value gives null.
        value.apply( operator );

        return new SimpleDatedValue( value, calcValue.getTimestamp() );

      } // if

      return null;

    } // if type is UNARY

    if ( type == Expression.BINARY ) {

      DatedValue value1 = sub1 == null ? null : sub1.eval( context, param, useAccessControl, maxAge, variables, localized );

      DatedValue value2 = sub2 == null ? null : sub2.eval( context, param, useAccessControl, maxAge, variables, localized );

      // Continues when at least one side has a value; when both are missing, the node evaluates to
      // null.
      if ( ( value1 != null && value1.getValue() != null ) || ( value2 != null && value2.getValue() != null ) ) {

        Value v1 = null,
            v2 = null;

        if ( value1 != null )
          v1 = value1.getValue();

        if ( value2 != null )
          v2 = value2.getValue();

        // Subtracting one date from another gives a whole number of hours instead of applying SUB
        // to the values.
        if ( operator == ExpressionOperator.SUB &&
            v1 != null &&
            v2 != null &&
            Value.isDate( v1 ) &&
            Value.isDate( v2 ) ) {

          // Difference of two dates in hours
          if ( J.isNull( v1 ) || J.isNull( v2 ) ) {
            v1 = new Value( (byte) 2 );
          } else {
            long millis1 = v1.dateTimeValue().getTime().getTime();
            long millis2 = v2.dateTimeValue().getTime().getTime();
            // Integer division truncates toward zero: 10:30 minus 09:00 is 5,400,000 ms, which
            // gives 1 hour, and the reversed order gives -1.
            long hours = ( millis1 - millis2 ) / 3600000;
            v1 = new Value( hours );
          }

        } else {

          // With one side missing, the other side's dated value is returned unchanged, so `a +
          // missing` evaluates to `a` with its own timestamp.
          if ( v1 == null ) return value2;
          if ( v2 == null ) return value1;

          // A left value of the type printed with formatInt is converted to the type printed with
          // formatNumber when the right value has that type, so both operands share the numeric
          // type.
          if ( v1.getType() == 1 && v2.getType() == 2 )
            v1.convertTo( (byte) 2 );

          // The result replaces v1 in place and becomes the node's value.
          v1.apply( operator, v2 );

        }

        // The combined value carries the earlier of the two timestamps.
        Date timestamp = DateUtils.getMin( value1.getTimestamp(), value2.getTimestamp() );

        return new SimpleDatedValue( v1, timestamp );

      } // if

      return null;

    } // if type is BINARY

    if ( type == FUNCTION ) {

      // The function is looked up by name first. Parameters are then evaluated left to right, and
      // null results are kept in the list so positions still match the parameter expressions.
      ExpressionFunction function = ExpressionFunctions.checkFunctionName( functionName );

      // Evaluate inner expressions
      List< DatedValue > parameterValues = new ArrayList<>();
      for ( Expression sub : J.iterable( parameters ) ) {
        DatedValue p = sub.eval( context, param, useAccessControl, maxAge, variables, localized );
        parameterValues.add( p );
      } // for all sub expressions

      // Create function context
      FunctionContext functionContext = new FunctionContext( param, context, true, maxAge, useAccessControl );

      // Evaluate function
      DatedValue result = ExpressionFunctions.eval( function, parameterValues, functionContext );

      return result;

    } // if type is FUNCTION

    // Type is invalid
    return null;

  } // eval


  /**
   * Gives the localized text of a field path. As in `eval`, a copy of the linked document held in
   * the context is preferred, and the stored document is used otherwise. An unresolved path is
   * reported as a not-found phrase instead of null.
   */
  public static String getLocalizedValue( String path, FigureParam param, EvaluationContext context, boolean localized, FigureAgeDefinition maxAge, boolean useAccessControl )

      throws DataNotFoundException, AccessException {

    String value = null;

    Document document = param.getDocument();

    Document linkedDocument = document.followLinks( path, false, localized, param, false, useAccessControl );

    int index = document.getLinkedIndex( linkedDocument, path, false, localized );

    // Check evaluation context first
    if ( context != null && linkedDocument != null ) {
      DocumentLink link = linkedDocument.createDocumentLink();
      if ( context.hasDocument( link ) ) {
        linkedDocument = context.getDocument( link );
        value = linkedDocument.getLocalizedValue( index );
      }
    } // if linked document exists

    // Actual value not found in context (or context missing)
    // therefore retrieve current document value
    if ( value == null ) {

      // linkedDocument may be null if given path cannot be resolved
      // also if index is -1 path missing in linked document

      if ( linkedDocument == null || index == -1 ) {
        // Covers a path that does not resolve to a document, and a document that has no field at
        // that path (index -1).
        value = Phrase.notFound( path ).toString( document.getApplication() );
      } else {
        value = linkedDocument.getLocalizedValue( index );
      } // else

    } // if

    return value;

  } // getLocalizedValue


  /**
   * SUB counts as both unary and binary, so a minus sign can form either node kind.
   */
  public static boolean isUnary( byte operator ) {
    return ExpressionOperator.forLegacy( operator ).isUnary();
  } // isUnary


  public static boolean isBinary( byte operator ) {
    return ExpressionOperator.forLegacy( operator ).isBinary();
  } // isBinary


  /**
   * Maps operator text such as "<=" to its byte code, ignoring case.
   */
  public static byte operator( String operatorName ) {
    return ExpressionOperator.forText( operatorName ).getLegacy();
  } // operator


  public static String operatorName( byte operator ) {
    return ExpressionOperator.forLegacy( operator ).getText();
  } // operatorName


  /**
   * Retranslates each field path through the session templates, so localized captions are written
   * in system form.
   */
  public String toSystemString( Application application, DocumentCaptionPathProcessor documentCaptionPathProcessor )

      throws LocalizationException {

    return toString( application, Expression.LOCALIZATION_ACTION_TO_SYSTEM, documentCaptionPathProcessor, true, false );

  } // toSystemString


  public String toLocalizedString( Application application, DocumentCaptionPathProcessor documentCaptionPathProcessor )

      throws LocalizationException {

    return toString( application, Expression.LOCALIZATION_ACTION_TO_LOCAL, documentCaptionPathProcessor, true, false );

  } // toLocalizedString


  /**
   * Prints the tree recursively. Only the outermost call has `topLevel` set, and its result is
   * trimmed. For TO_SYSTEM and TO_LOCAL, `documentCaptionPathProcessor` must be non-null, and each
   * printed field path is added to its list.
   */
  private String toString( Application application, byte localizationAction, DocumentCaptionPathProcessor documentCaptionPathProcessor, boolean topLevel, boolean showBrackets )

      throws LocalizationException {

    String result = "";

    if ( type == Expression.CONSTANT ) {

      if ( constant != null && !constant.isNull() ) {

        byte valueType = constant.getType();

        // Type 0 constants are wrapped in double quotes, type 1 goes through formatInt, type 2
        // through formatNumber, and other types through their string form with control characters
        // escaped.
        if ( valueType == 0 )
          result += "\"";

        if ( valueType == 1 )
          result += NumberUtils.formatInt( constant.intValue() );
        else if ( valueType == 2 )
          result += NumberUtils.formatNumber( constant.doubleValue() );
        else {

          String text = constant.toString();

          // Replace special characters
          text = J.replace( text, "\n", "\\n" );
          text = J.replace( text, "\r", "\\r" );
          text = J.replace( text, "\t", "\\t" );

          result += text;

        } // else

        if ( valueType == 0 )
          result += "\"";

      } // if
      else
        result += "null";

    } // if type is CONSTANT

    else if ( type == Expression.FIELD ) {

      String translatedPath = "";

      // Any other action value leaves the path empty.
      switch ( localizationAction ) {
        case LOCALIZATION_ACTION_NOTHING:
          translatedPath = fieldNamePath;
          break;
        case LOCALIZATION_ACTION_TO_SYSTEM:
          translatedPath = documentCaptionPathProcessor.retranslate( SessionTemplates.getInstance( application ), fieldNamePath );
          break;
        case LOCALIZATION_ACTION_TO_LOCAL:
          translatedPath = documentCaptionPathProcessor.translate( application, fieldNamePath );
          break;
      } // switch

      result += translatedPath;

      if ( documentCaptionPathProcessor != null )
        documentCaptionPathProcessor.getFieldNamePaths().add( translatedPath );

    } // if type is FIELD

    else if ( type == Expression.UNARY ) {

      // `showBrackets` (passed down to every child) or the node's own `manualBrackets` puts
      // parentheses around unary nodes.
      if ( showBrackets || manualBrackets ) result += "(";

      if ( sub1 == null )
        result += " ";

      else
        result += " " + operator + " " + sub1.toString( application, localizationAction, documentCaptionPathProcessor, false, showBrackets );

      if ( showBrackets || manualBrackets ) result += " )";

    } // if type is UNARY

    else if ( type == Expression.BINARY ) {

      // ADD and SUB nodes below the top level always get parentheses, so grouping survives
      // printing. For example, a * (b + c) prints as `a * ( b + c )`, while a top-level a + b
      // prints as `a + b`.
      boolean plusMinus = operator == ExpressionOperator.ADD ||
          operator == ExpressionOperator.SUB;

      if ( showBrackets || ( plusMinus == true && topLevel == false ) || manualBrackets ) result += "(";

      if ( sub1 == null && sub2 == null )
        result += " ";

      else if ( sub1 == null )
        result += " " + sub2.toString( application, localizationAction, documentCaptionPathProcessor, false, showBrackets );

      else if ( sub2 == null )
        result += " " + sub1.toString( application, localizationAction, documentCaptionPathProcessor, false, showBrackets );

      else
        result += " " +
            sub1.toString( application, localizationAction, documentCaptionPathProcessor, false, showBrackets ) +
            " " + operator + " " +
            sub2.toString( application, localizationAction, documentCaptionPathProcessor, false, showBrackets );

      if ( showBrackets || ( plusMinus == true && topLevel == false ) || manualBrackets ) result += " )";

    } // if type is BINARY

    else if ( type == Expression.VARIABLE ) {

      result += "$" + fieldNamePath;

    } // if type is VARIABLE

    else if ( type == FUNCTION ) {

      result += "#" + functionName + "(";

      String sep = "";
      for ( Expression exp : J.iterable( parameters ) ) {
        // Parameters inherit this node's `topLevel`, so a plus or minus directly inside a
        // top-level function call is printed without parentheses.
        result += sep + exp.toString( application, localizationAction, documentCaptionPathProcessor, topLevel, showBrackets );
        sep = "; ";
      } // for all parameters

      result += " )";

    } // if FUNCTION

    return ( topLevel ? result.trim() : result );

  } // toString


  public List< String > getFieldNamePaths( Application application, DocumentCaptionPathProcessor proc )

      throws LocalizationException {

    // Clears the processor's list and then prints without translation, so the returned list holds
    // each FIELD path in printed order, duplicates included. It is the processor's own list, so
    // later calls on the same processor change it.
    proc.getFieldNamePaths().clear();

    toString( application, Expression.LOCALIZATION_ACTION_NOTHING, proc, true, false );

    return proc.getFieldNamePaths();

  } // getFieldNamePaths


  /**
   * Depth-first search that checks the left operand before the right; constants and variables give
   * null, and a function checks only its first parameter.
   */
  public String getFirstField() {

    if ( type == Expression.CONSTANT )

      return null;

    else if ( type == Expression.FIELD )

      return fieldNamePath;

    else if ( type == Expression.UNARY ) {

      if ( sub1 == null )
        return null;

      return sub1.getFirstField();

    } // else if type is UNARY


    else if ( type == Expression.BINARY ) {

      // No subexpressions
      if ( sub1 == null && sub2 == null )
        return null;

      String field1 = null;

      if ( sub1 != null )
        field1 = sub1.getFirstField();

      if ( field1 != null )
        return field1;

      if ( sub2 != null )
        return sub2.getFirstField();


    } else if ( type == Expression.VARIABLE ) {

      return null;

    } else if ( type == Expression.FUNCTION ) {

      return J.isEmpty( parameters ) ? null : parameters.get( 0 ).getFirstField();

    } // else if type is FUNCTION

    throw new NullPointerException( "Assertion failed: " +
        "Expression is inconsistent. " +
        "Type " + type +
        " is not a valid expression type." );


  } // getFirstField


  @Override
  public String toString() {

    return toString( null, false );

  } // toString


  /**
   * A LocalizationException becomes the returned text instead of being thrown; with no processor
   * and no translation, this path needs no Application.
   */
  public String toString( Application application, boolean showBrackets ) {

    try {
      return toString( application, Expression.LOCALIZATION_ACTION_NOTHING, null, true, showBrackets );
    } // try
    catch ( LocalizationException ex ) {
      return "Error in toString(): " + ex.toString();
    } // catch LocalizationException

  } // toString of object


  public byte getType() {

    return type;

  } // getType


  /**
   * True when any FIELD node occurs in the tree; variables and constants do not count.
   */
  public boolean usesFields() {

    if ( type == Expression.FIELD ) return true;

    if ( type == Expression.FUNCTION ) {

      for ( Expression exp : J.iterable( parameters ) )
        if ( exp.usesFields() )
          return true;

      return false;

    } // Expression is FUNCTION

    if ( type == Expression.UNARY || type == Expression.BINARY ) {

      if ( sub1 != null && sub1.usesFields() ) return true;
      if ( sub2 != null && sub2.usesFields() ) return true;

    } // if type is UNARY or BINARY

    return false;

  } // usesFields


  /**
   * Collects `$` variable names from the whole tree; a set, so a name used twice appears once.
   */
  public Set< String > getVariables() {

    Set< String > result = new HashSet<>();

    if ( type == Expression.VARIABLE ) {
      result.add( fieldNamePath );
    } else if ( type == Expression.FUNCTION ) {
      for ( Expression exp : J.iterable( parameters ) )
        result.addAll( exp.getVariables() );
    } else {
      if ( type == Expression.UNARY ) {
        return sub1.getVariables();
      } else if ( type == Expression.BINARY ) {
        result.addAll( sub1.getVariables() );
        result.addAll( sub2.getVariables() );
      }
    }

    return result;

  } // getVariables


  public String showBrackets() {

    return toString( null, true );

  } // showBrackets


  /**
   * Evaluates without a document, context or access control, using the default age mode. This
   * suits trees made only of constants, variables, operators and functions, since a FIELD node
   * throws here.
   */
  public Value eval( ApplicationValues variables )

      throws AccessException,
      DataNotFoundException {

    FigureParam param = null;
    boolean useAccessControl = false;
    FigureAgeDefinition maxAge = new FigureAgeDefinition( FigureAgeMode.DEFAULT );

    DatedValue result = eval( null, param, useAccessControl, maxAge, variables );
    return result.getValue();
  } // eval


  /**
   * Forces parentheses around this unary or binary node when printed, whatever `showBrackets`
   * says.
   */
  private boolean manualBrackets = false;

  public boolean getManualBrackets() {
    return manualBrackets;
  }

  public void setManualBrackets( boolean flag ) {
    manualBrackets = flag;
  }

  /**
   * Gathers distinct FIELD paths into one shared set by recursing through the private overload.
   */
  public Collection< String > getFields() {
    Set< String > fields = new HashSet<>();
    getFields( fields );
    return fields;
  }

  private void getFields( Set< String > fields ) {
    if ( type == FIELD ) {
      fields.add( fieldNamePath );
    } else if ( type == Expression.FUNCTION ) {
      for ( Expression exp : J.iterable( parameters ) )
        exp.getFields( fields );
    } else if ( type == UNARY || type == BINARY ) {
      // Skips subtrees that usesFields reports as field-free.
      if ( sub1 != null && sub1.usesFields() )
        sub1.getFields( fields );
      if ( sub2 != null && sub2.usesFields() )
        sub2.getFields( fields );
    }
  }

  /**
   * If the current value is a money value, then it is converted
   * from the document / field currency that is stored in the
   * linked document to the target currency (as defined in context
   * as TargetCurrency).
   *
   * @param context the context in which the currency conversion needs to take place
   * @param linkedDocument the document in which the field is stored
   * @param index the field index for current value
   */
  private static DatedValue convertToCurrency( EvaluationContext context, Document linkedDocument, int index, DatedValue datedValue ) {

    // Without a document, context or value, there is nothing to convert.
    if ( linkedDocument == null || context == null || datedValue == null ) return datedValue;

    Application application = linkedDocument.getApplication();

    Value value = datedValue.getValue();

    // Needs currency conversion?
    String targetCurrency = context.getTargetCurrency();
    // Conversion also requires a non-null value, a target currency, an application and the
    // MultiCurrency2 module.
    if ( value == null || value.isNull() ||
        targetCurrency == null ||
        application == null ||
        ! application.hasModule( "MultiCurrency2" ) )
      return datedValue;

    // Determine document currency
    try {

      DocumentField field = linkedDocument.getField( index );

      String name = field.getName();

      // Only fields whose SubType property is "MONEY" are converted.
      Value subType = field.getProperty( "SubType" );

      // Is money field?
      if ( subType != null && subType.stringValue().equals( "MONEY" ) ) {

        String documentCurrency = MoneyField.getCurrency( application, linkedDocument, name );

        // Values already in the target currency are left unchanged.
        if ( ! targetCurrency.equals( documentCurrency ) ) {

          // Retrieve MoneyExchange component
          MoneyExchange moneyExchange = application.getComponentOfType( MoneyExchange.class );

          if ( moneyExchange != null ) {

            // Determine date of exchange
            DateTime date = context.getCurrencyConversionDate();
            // The conversion date comes from the context by default. A date value in the document
            // field named by the date source overrides it, and the application's current time is
            // used when neither is set.
            String currencyDateSource = context.getCurrencyConversionDateSource();
            if ( currencyDateSource != null &&
                linkedDocument.hasValue( currencyDateSource ) &&
                Value.isDate( linkedDocument.getType( currencyDateSource ) ) ) {
              date = linkedDocument.dateTimeValue( currencyDateSource );
            }
            if ( date == null ) {
              date = application.now();
            }

            // Change the current value to the target currency
            value = new Value( moneyExchange.convert( value.doubleValue(), documentCurrency, targetCurrency, date ) );

            // The converted amount keeps the original timestamp.
            datedValue = new SimpleDatedValue( value, datedValue.getTimestamp() );

          } // if
          else {
            application.log( "No MoneyExchange object available" );
          } // else

        } // if need to convert

      }

    } // try
    catch ( NoExchangeRateException ex ) {
      // With no exchange rate, the error is logged and the unconverted value is returned.
      application.log( ex );
    } // catch NoExchangeRateException

    return datedValue;

  } // convertToCurrency


  public String getFunctionName() {
    return functionName;
  }

  public List<Expression> getParameters() {
    return parameters;
  }
}
