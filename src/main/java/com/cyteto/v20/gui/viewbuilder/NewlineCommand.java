/*
 * Stateless command that moves placement to the start of the next line. A single instance is
 * created lazily and shared through a holder class.
 */
package com.cyteto.v20.gui.viewbuilder;

class NewlineCommand implements Command {


  /**
   * The nested holder class defers creating the instance until getInstance() is first called.
   */
  private static class Holder {
    static final NewlineCommand INSTANCE = new NewlineCommand();
  }


  static NewlineCommand getInstance() {
    return Holder.INSTANCE;
  }


  private NewlineCommand() {}


  @Override
  public void view( ViewBuilder.ViewContext context ) {
    context.geometry = context.geometry.newLine();
  }

}
