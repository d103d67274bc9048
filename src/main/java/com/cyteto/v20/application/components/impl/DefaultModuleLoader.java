/*
 * Deprecated, empty abstract class with no members to inherit.
 */
package com.cyteto.v20.application.components.impl;

@Deprecated
public abstract class DefaultModuleLoader  {

}
