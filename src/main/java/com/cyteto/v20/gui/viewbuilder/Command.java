/*
 * One step of view building, with an optional document phase and a required view phase.
 */
package com.cyteto.v20.gui.viewbuilder;

public interface Command {


  public default void document( ViewBuilder.DocumentContext context ) {
    // NOP
  }


  public void view( ViewBuilder.ViewContext context );


}
