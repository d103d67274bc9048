/*
 * Declares an empty, deprecated abstract type with no members or behavior.
 */
package com.cyteto.v20.gui.velocity.entity;

@Deprecated
public abstract class ChainableVelocityBasedGuiEntity
{

}
