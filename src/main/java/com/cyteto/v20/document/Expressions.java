/*
 * Byte operator codes, equal to the legacy codes of the matching ExpressionOperator constants.
 */
package com.cyteto.v20.document;

/**
 * Legacy expressions constants.
 */
@Deprecated
public interface Expressions {

  byte ADD = 0;
  byte SUB = 1;
  byte MUL = 2;
  byte DIV = 3;
  byte MOD = 4;
  byte POW = 5;
  byte NEG = 6;
  byte LOWER = 7;
  byte UPPER = 8;
  byte TRIM = 9;
  byte ABS = 10;
  byte LT = 11;
  byte LTE = 12;
  byte GT = 13;
  byte GTE = 14;
  byte EQ = 15;
  byte NEQ = 16;

}
