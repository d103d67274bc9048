package com.cyteto.v20.common.constants;

/**
 * How a compared item differs between the original and the changed version.
 */
public enum DiffType
{

  EQUAL,
  ADDED,
  REMOVED,
  CHANGED

}
