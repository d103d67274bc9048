/*
 * Declares a fixed set of document-level settings, each holding a readable description, a
 * ValueSpectrum that classifies what its value expresses, and a default Value. All three are set
 * once in the private constructor and only read back through the getters, since there are no
 * setters. Defaults are null, a boolean Value, or a string Value of the form actionEvent:<name>,
 * whose prefix is spelled like the CommandType constant actionEvent.
 */
package com.cyteto.bsm.api.document;

import com.cyteto.v20.document.Value;

public enum DocumentProperty {
  /**
   * Each event property defaults to the string actionEvent followed by a colon and its own
   * constant name; AfterInsert gets actionEvent:AfterInsert, and the other Before/After events and
   * ValidityChecking follow the same pattern.
   */
  AfterInsert( "Action to be performed for event 'AfterInsert'", ValueSpectrum.ActionCommand, new Value( "actionEvent:AfterInsert" ) ),
  AfterUpdate( "Action to be performed for event 'AfterUpdate'", ValueSpectrum.ActionCommand, new Value( "actionEvent:AfterUpdate" ) ),
  AfterDelete( "Action to be performed for event 'AfterDelete'", ValueSpectrum.ActionCommand, new Value( "actionEvent:AfterDelete" ) ),
  AllowInvalidKeyCharacters( "Only use this for exceptional cases! Allows invalid characters in key fields. Check DocumentLink#INVALID_KEY_CHARACTERS for a list of characters.", ValueSpectrum.TrueOrFalse, new Value( false ) ),
  BeforeInsert( "Action to be performed for event 'BeforeInsert'", ValueSpectrum.ActionCommand, new Value( "actionEvent:BeforeInsert" ) ),
  BeforeUpdate( "Action to be performed for event 'BeforeUpdate'", ValueSpectrum.ActionCommand, new Value( "actionEvent:BeforeUpdate" ) ),
  BeforeDelete( "Action to be performed for event 'BeforeDelete'", ValueSpectrum.ActionCommand, new Value( "actionEvent:BeforeDelete" ) ),
  /**
   * Properties with a null default, like this one, have no fallback value, so getDefaultValue
   * returns null for them.
   */
  ConditionalRowActions( "Class which can calculate row actions based on the current row values.", ValueSpectrum.ClassName, null ),
  CreateAccessRights( "Access rights for newly created documents", ValueSpectrum.CreateAccessRights, null ),
  Created( "Name of the field which contains the document creation date", ValueSpectrum.FieldName, null ),
  CreatedBy( "Name of the field which contains the document creator", ValueSpectrum.FieldName, null ),
  DocumentActionListener( "Class which implements backend actions (template actions)", ValueSpectrum.ClassName, null ),
  /**
   * A false default built with the Value.FALSE() factory, while AllowInvalidKeyCharacters above
   * builds its false default with new Value(false).
   */
  DynamicFieldCount( "If true, documents of can have different fields from its template", ValueSpectrum.TrueOrFalse, Value.FALSE() ),
  GeneralAccessRights( "Access level to all documents of that type for general relatives and general friends", ValueSpectrum.GeneralAccessRights, null ),
  AccessRights( "Owner, Relatives, Friends and their access rights", ValueSpectrum.IndividualAccessRights, null ),
  LastModified( "Name of the field which contains the last modification date of the document", ValueSpectrum.FieldName, null ),
  LastModifiedBy( "Name of the field which contains the user last modified the document", ValueSpectrum.FieldName, null ),
  /**
   * Shares the ActionCommand spectrum with the event properties, but unlike them it has no default
   * command.
   */
  SearchAction( "Action to be performed for search via gui search field", ValueSpectrum.ActionCommand, null ),
  StateField( "Name of the field which contains the document state", ValueSpectrum.FieldName, null ),
  UseAccessRights( "This document type uses access rights", ValueSpectrum.TrueOrFalse, Value.FALSE() ),
  ViewActionListener( "Class which implements frontend actions (view actions)", ValueSpectrum.ClassName, null ),
  ValidityChecking( "Action to be performed for event 'ValidityChecking'", ValueSpectrum.ActionCommand, new Value( "actionEvent:ValidityChecking" ) ),
  ;

  private String description;

  private ValueSpectrum valueSpectrum;

  private Value defaultValue;

  /**
   * Stores the three arguments unchanged; defaultValue is null for several constants.
   */
  private DocumentProperty(String description, ValueSpectrum valueSpectrum, Value defaultValue) {
    this.description = description;
    this.valueSpectrum = valueSpectrum;
    this.defaultValue = defaultValue;
  }

  public String getDescription() {
    return description;
  }

  public ValueSpectrum getValueSpectrum() {
    return valueSpectrum;
  }

  /**
   * Returns null for properties declared without a default, such as Created or StateField.
   */
  public Value getDefaultValue() {
    return defaultValue;
  }
}
