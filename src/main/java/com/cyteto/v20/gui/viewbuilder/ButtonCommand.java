/*
 * A builder command that adds one button to a view, configured fluently with a caption, image,
 * tooltip and an action. The action is held in an Exclusive as either a registered callback or a
 * string. view() picks the addButton overload that matches the action's form. It places the button
 * at the context's current geometry inside the innermost open table, then advances the geometry by
 * one cell.
 */
package com.cyteto.v20.gui.viewbuilder;

import com.cyteto.v20.action.RegisteredCallback;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.Exclusive;

public class ButtonCommand
  implements Command {


  LocalizeableObject caption;
  LocalizeableObject tooltip;
  String image;
  /**
   * Package-visible so that subclasses in this package can replace the action just before view()
   * runs.
   */
  Exclusive<RegisteredCallback, String> onAction;


  public ButtonCommand() {
  }


  public ButtonCommand( LocalizeableObject caption ) {
    this.caption = caption;
  }


  @Override
  public void view( ViewBuilder.ViewContext context ) {
    // With no action configured, an empty string action is used, so the string overload of
    // addButton is still called.
    if ( onAction == null ) {
      onAction = Exclusive.ofSecond( "" );
    }
    if ( onAction.isFirst() ) {
      context.view.addButton(
        context.geometry,
        caption,
        image,
        tooltip,
        onAction.getFirst(),
        context.peekTable()
      );
    } else {
      context.view.addButton(
        context.geometry,
        caption,
        image,
        tooltip,
        onAction.getSecond(),
        context.peekTable()
      );
    }
    // Advancing after the add keeps the next command from landing in the same cell.
    context.geometry = context.geometry.next();
  }


  public ButtonCommand caption( LocalizeableObject caption ) {
    this.caption = caption;
    return this;
  }


  public ButtonCommand image( String image ) {
    this.image = image;
    return this;
  }


  public ButtonCommand tooltip( String category, String caption, Object... replacement ) {
    return tooltip( Loc.local( category, caption, replacement ) );
  }


  public ButtonCommand tooltip( LocalizeableObject tooltip ) {
    this.tooltip = tooltip;
    return this;
  }


  public ButtonCommand actionEvent( String actionEvent ) {
    // The prefix is added only when missing, so "save" and "actionEvent:save" both yield
    // "actionEvent:save". A null argument throws NullPointerException here.
    if ( ! actionEvent.startsWith( "actionEvent:" ) ) {
      actionEvent = "actionEvent:" + actionEvent;
    }
    onAction( actionEvent );
    return this;
  }


  /**
   * Replaces any callback set earlier, since only one form of action is kept.
   */
  public ButtonCommand onAction( String onAction ) {
    this.onAction = Exclusive.ofSecond( onAction );
    return this;
  }


  public ButtonCommand onAction( RegisteredCallback onAction ) {
    this.onAction = Exclusive.ofFirst( onAction );
    return this;
  }


}
