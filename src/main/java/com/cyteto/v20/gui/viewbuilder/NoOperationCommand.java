/*
 * Shared singleton command whose view and document phases both do nothing.
 */
package com.cyteto.v20.gui.viewbuilder;

public final class NoOperationCommand implements Command {


  public final static Command INSTANCE = new NoOperationCommand();

  private NoOperationCommand() {}

  @Override
  public void view( ViewBuilder.ViewContext context ) {}


  @Override
  public void document( ViewBuilder.DocumentContext context ) {
    // Delegates to the interface default, which is empty.
    Command.super.document( context );
  }

}
