package com.cyteto.bsm.api.document;

/**
 * The sub type of a field (field property SubType): a refinement of the value type that changes
 * how the value is shown and edited. The stored property value is the constant's name.
 */
public enum SubType {
  /** An amount of money; the unit is the currency. */
  MONEY,
  /** A time span. */
  DURATION,
  /** A colour, edited with the colour picker. */
  COLOR;

  /**
   * The name stored as value of the field property SubType.
   */
  public String getName() {
    return name();
  }
}
