package com.cyteto.bsm.api.document;

/**
 * Specification of what a value is supposed to express.
 * Usually a set of strings.
 */
public enum ValueSpectrum {
  ActionCommand,
  AutoNumberName,
  Caption,
  CaptionsCategory,
  ClassName,
  CollectionName,
  Color,
  ColumnConfig,
  Count,
  CreateAccessRights,
  DocumentType,
  FieldName,
  TabName,
  FigureSpecification,
  FieldSetName,
  Id,
  InitialValueSpecification,
  ListOfDocumentTypes,
  /**
   * Spelled OrderParamater; FieldProperty refers to this name, so a rename has to change both
   * files.
   */
  OrderParamater,
  QuerySpecification,
  Size,
  SortingSpecification,
  SqlIdentifier,
  SubType,
  TrueOrFalse,
  Unit,
  ValueBasedFormatsName,
  GeneralAccessRights,
  IndividualAccessRights,
  ValueType



}
