/*
 * Menu action that shows the documentation listing for one document link. In the gui5 client,
 * perform opens infomarket/#/listContext/ with the URL-encoded link string; elsewhere it does
 * nothing. ProjectDocumentationMenuEntry uses it as the primary action, with
 * CreateDocumentationAction as the secondary one.
 */
package com.cyteto.v20.infomarket.gui.menu;

import com.cyteto.v20.application.Action;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.HtmlUtils;

public class ShowDocumentationAction extends Action {

  private DocumentLink link;
  
  public ShowDocumentationAction( DocumentLink context, Application application ) {
    // The caption comes from the application's caption for the link, not from a localized
    // resource.
    super( "ShowDocumentation_" + context, Loc.untranslated( application.getCaption( context ) ), "dummy", true, true, null, null, null, null, "fff_report", null, (byte) 5 );
    
    this.link = context.clean();
  }

  
  
  @Override
  public void perform( Application application, Object context ) throws Exception {
    if (application.gui5()) {
      Gui5Application gui5 = (Gui5Application) application;
      gui5.showRef( new Gui5Ref( "app", "infomarket/#/listContext/" + HtmlUtils.encodeReservedCharsInUrl( link.toString() ) ) );
    }
  }




}
