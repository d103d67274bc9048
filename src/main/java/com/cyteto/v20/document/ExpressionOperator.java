/*
 * Lists the operators expressions can use. Each operator pairs a byte code (matching the
 * deprecated constants in Expressions), its printed and parsed text, and whether it takes two
 * operands. Expression converts between these three forms through the lookup methods.
 */
package com.cyteto.v20.document;

public enum ExpressionOperator {

  /**
   * Byte codes run from 0 to 16 in declaration order, and forLegacy finds them by a linear scan.
   */
  ADD( (byte) 0, "+", true ),
  SUB( (byte) 1, "-", true ),
  MUL( (byte) 2, "*", true ),
  DIV( (byte) 3, "/", true ),
  MOD( (byte) 4, "%", true ),
  POW( (byte) 5, "^", true ),
  NEG( (byte) 6, "!", false ),
  LOWER( (byte) 7, "lower", false ),
  UPPER( (byte) 8, "upper", false ),
  TRIM( (byte) 9, "trim", false ),
  ABS( (byte) 10, "abs", false ),
  LT( (byte) 11, "<", true ),
  LTE( (byte) 12, "<=", true ),
  GT( (byte) 13, ">", true ),
  GTE( (byte) 14, ">=", true ),
  EQ( (byte) 15, "=", true ),
  NEQ( (byte) 16, "!=", true );

  private byte legacy;
  private String text;
  private boolean binary;

  ExpressionOperator( byte legacy, String text, boolean binary ) {
    this.legacy = legacy;
    this.text = text;
    this.binary = binary;
  }

  public byte getLegacy() {
    return legacy;
  }

  public String getText() {
    return text;
  }

  public boolean isBinary() {
    return binary;
  }

  /**
   * SUB is the one binary operator that also counts as unary, for a leading minus.
   */
  public boolean isUnary() {
    if ( this == SUB ) return true;
    return !binary;
  }

  public static ExpressionOperator forLegacy( byte legacy ) {
    for ( ExpressionOperator operator : ExpressionOperator.values() ) {
      if ( operator.legacy == legacy ) return operator;
    } // for all ExpressionOperators
    throw new IllegalArgumentException( "Illegal legacy constant " + legacy + " for enumeration " + ExpressionOperator.class.getSimpleName() );
  } // forLegacy


  /**
   * Needs an exact match ignoring case, so "UPPER" finds UPPER and "!" finds NEG but never NEQ;
   * unknown text throws IllegalArgumentException.
   */
  public static ExpressionOperator forText( String text ) {
    for ( ExpressionOperator operator : ExpressionOperator.values() ) {
      if ( operator.text.equalsIgnoreCase( text ) ) return operator;
    } // for all ExpressionOperators
    throw new IllegalArgumentException( "Illegal text form " + text + " for enumeration " + ExpressionOperator.class.getSimpleName() );
  } // forText

  @Override
  public String toString() {
    return getText();
  }
}
