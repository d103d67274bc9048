/*
 * A command chain that wraps its children in a nested table component. It starts the table on a
 * fresh line and opens it as the current table. Children are laid out from a new origin geometry,
 * then the table is closed and the parent layout resumes on the line below. The document phase is
 * inherited unchanged from CommandChain.
 */
package com.cyteto.v20.gui.viewbuilder;

import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.view.TableComponent;

import java.util.Collections;

public class TableCommand extends CommandChain {


  private String name;
  private String toggleCaption;

  public TableCommand( String name, Command... commands ) {
    this.name = name;
    Collections.addAll( this, commands );
  }


  @Override
  public void view( ViewBuilder.ViewContext context ) {
    // Breaks the line only when not already at its start, so a table never shares a row with
    // earlier cells.
    if ( context.geometry.getX() != 0 ) {
      context.geometry = context.geometry.newLine();
    }
    Geometry parentGeometry = context.geometry;
    TableComponent table = context.view.addTable(
      name, parentGeometry, context.peekTable(), context.tab );
    if ( toggleCaption != null ) {
      table.setToggleCaption( toggleCaption );
    }
    // Children are placed relative to the table, starting from a new Geometry.
    context.geometry = new Geometry();
    // Push and pop must stay paired so that peekTable() returns this table only while its children
    // run.
    context.pushTable( name );
    for ( Command command : this ) {
      command.view( context );
    }
    context.popTable();
    // The parent resumes one line below the table's own position, whatever the children advanced
    // to.
    context.geometry = parentGeometry.newLine();
  }


  /**
   * Stores a toggle caption that view() passes to the table component only when it is not null.
   */
  public TableCommand fieldSet( String toggleCaption ) {
    this.toggleCaption = toggleCaption;
    return this;
  }
}
