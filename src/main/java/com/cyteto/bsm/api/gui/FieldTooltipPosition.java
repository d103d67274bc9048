/*
 * Two tooltip positions, each with its own test method.
 */
package com.cyteto.bsm.api.gui;

public enum FieldTooltipPosition {

  AtLabel( ),
  AtField( );

  public boolean atField() {
    return this == AtField;
  }

  public boolean atLabel() {
    return this == AtLabel;
  }
}
