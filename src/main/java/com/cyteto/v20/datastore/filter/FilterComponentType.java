package com.cyteto.v20.datastore.filter;

/**
 * How a filter component takes its input.
 */
public enum FilterComponentType {

  /** A lower and an upper bound. */
  RANGE,

  /** A text the field must contain. */
  LIKE,

  /** A choice of values the field must equal. */
  SELECTION

}
