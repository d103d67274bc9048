/*
 * Stateless shared command that skips one cell by advancing the geometry without adding anything.
 */
package com.cyteto.v20.gui.viewbuilder;

class NextCommand implements Command {

  /**
   * The holder is loaded on first use, which creates the single instance lazily.
   */
  private static class Holder {
    static final NextCommand INSTANCE = new NextCommand();
  }


  static NextCommand getInstance() {
    return Holder.INSTANCE;
  }

  private NextCommand() {}

  @Override
  public void view( ViewBuilder.ViewContext context ) {
    context.geometry = context.geometry.next();
  }
}
