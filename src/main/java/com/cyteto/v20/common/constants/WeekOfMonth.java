/*
 * A Java enum of five constants whose ordinals run from 0 to 4.
 */
package com.cyteto.v20.common.constants;

public enum WeekOfMonth
{

  WeekOfMonth1,
  WeekOfMonth2,
  WeekOfMonth3,
  WeekOfMonth4,
  WeekOfMonthLast

}
