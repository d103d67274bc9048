package com.cyteto.bsm.api.document.legacy;

/**
 * A value that still tells its type by the legacy byte code (see
 * {@link com.cyteto.bsm.api.document.ValueType#forLegacy(byte)}).
 */
public interface LegacyValueType {

  /**
   * The legacy code of the value's type, one of the constants of com.cyteto.v20.document.Type.
   */
  byte getType();

}
