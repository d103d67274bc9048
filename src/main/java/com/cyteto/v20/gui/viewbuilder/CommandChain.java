/*
 * An ordered list of commands that is itself a command, so chains can nest. Each phase is
 * forwarded to its elements in insertion order.
 */
package com.cyteto.v20.gui.viewbuilder;

import java.util.ArrayList;
import java.util.Collections;

class CommandChain extends ArrayList<Command> implements Command {


  /**
   * Calling it with no arguments yields an empty chain that can be filled later.
   */
  public static CommandChain of( Command... commands ) {
    CommandChain chain = new CommandChain();
    Collections.addAll( chain, commands );
    return chain;
  }


  @Override
  public void view( ViewBuilder.ViewContext context ) {
    for ( Command command : this ) {
      command.view( context );
    }
  }



  @Override
  public void document( ViewBuilder.DocumentContext context ) {
    for ( Command command : this ) {
      command.document( context );
    }
  }


}
