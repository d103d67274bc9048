/*
 * Deprecated interface that declares no members for implementers to provide.
 */
package com.cyteto.v20.application.components;

@Deprecated
public interface ComponentConfig
{
  
  
  
}
