package com.cyteto.v20.gui.cgi.html;

import com.cyteto.bsm.webgui.runtime.GuiRuntime;
import com.cyteto.bsm.webgui.runtime.GuiRuntimeException;

import org.apache.velocity.VelocityContext;

/**
 * A visible element of the HTML user interface. A pane renders itself into the output of a GUI
 * runtime and may hold sub panes that are rendered in the order they were added.
 */
public interface Pane
{

  /**
   * Renders this pane and its sub panes.
   *
   * @param guiRuntime the runtime whose writer receives the HTML code
   * @param parentContext the Velocity context of the enclosing element; may be null
   * @param extra extra information for the rendering, e.g. a style or a stored value name
   * @param supportGui4 whether GUI 4 rendering may be used
   */
  public void show( GuiRuntime guiRuntime, VelocityContext parentContext, String extra, boolean supportGui4 )
      throws GuiRuntimeException;

  /**
   * Appends a sub pane.
   */
  public void add( Pane sub );

  /**
   * Removes all sub panes.
   */
  public void clear();

}
