/*
 * Adds HTML text as one component in the current table cell, then advances one cell.
 */
package com.cyteto.v20.gui.viewbuilder;

class HtmlCommand implements Command {

  String html;

  @Override
  public void view( ViewBuilder.ViewContext context ) {
    context.view.addHtml( context.geometry, html, context.peekTable() );
    context.geometry = context.geometry.next();
  }

}
