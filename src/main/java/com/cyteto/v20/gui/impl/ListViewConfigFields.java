/*
 * Declares a deprecated public interface that declares no members of its own.
 */
package com.cyteto.v20.gui.impl;

@Deprecated
public interface ListViewConfigFields {

}
