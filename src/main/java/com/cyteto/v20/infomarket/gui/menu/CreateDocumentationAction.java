/*
 * Menu action that, in the gui5 client, opens the app route infomarket/#/createContext/ followed
 * by the URL-encoded string of the stored document link. In any other client, perform does
 * nothing.
 */
package com.cyteto.v20.infomarket.gui.menu;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.util.HtmlUtils;

public class CreateDocumentationAction extends Action {

  private DocumentLink link;
  
  
  public CreateDocumentationAction( DocumentLink context ) {
    super( "CreateDocumentation_" + context, null, null, true, true, null, null, null, null, null, null, (byte) 5 );
    
    // The action name is built from the link as it was passed in, while perform uses the result of
    // clean().
    this.link = context.clean();
  }

  
  
  @Override
  public void perform( Application application, Object context ) throws Exception {
    if (application.gui5()) {
      Gui5Application gui5 = (Gui5Application) application;
      gui5.showRef( new Gui5Ref( "app", "infomarket/#/createContext/" + HtmlUtils.encodeReservedCharsInUrl( link.toString() ) ) );
    }
  }




}
