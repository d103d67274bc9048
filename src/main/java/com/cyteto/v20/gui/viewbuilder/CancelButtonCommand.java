/*
 * A button with the system-localized Cancel caption whose action is a script call closing the view
 * it is placed in.
 */
package com.cyteto.v20.gui.viewbuilder;

import com.cyteto.v20.action.RegisteredCallback;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.Exclusive;

class CancelButtonCommand extends ButtonCommand {

  public CancelButtonCommand() {
    super( Loc.system( "Cancel" ) );
  }


  @Override
  public void view( ViewBuilder.ViewContext context ) {
    // The script is built at view time because the view reference comes from the context. The
    // no-op setter overrides below keep callers from replacing it.
    onAction = Exclusive.ofSecond( "application.close(\"" + context.view.getRef() + "\");" );
    super.view( context );
  }

  @Override
  public ButtonCommand actionEvent( String actionEvent ) {
    return this;
  }

  @Override
  public ButtonCommand onAction( String onAction ) {
    return this;
  }

  @Override
  public ButtonCommand onAction( RegisteredCallback onAction ) {
    return this;
  }
}
