/*
 * An action that recalculates figures for the document of the View passed as source, through
 * Migration.recalculateFigures.
 */
package com.cyteto.v20.document.util;

import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.migration.Migration;
import com.cyteto.v20.locale.Loc;

public class RecalculateFiguresAction extends GeneralAction {
  
  
  public RecalculateFiguresAction(
  ) {

  }


  @Override
  public void perform( Object source ) {

    // A source that is not a View throws ClassCastException here; a null source does nothing.
    View view = (View) source;

    if( view != null ) {
      
      Document document = view.getDocument();
      // A missing or not yet persisted document gets the save-first message instead of a
      // recalculation.
      if( (document != null) && document.isPersistent() ) {
        
        Migration.recalculateFigures( application, document, true );
  
      }


      else {
        
        application.showMessage( 
          Loc.system( "Please save the Document before performing Actions with it" )
        );

      }

          
    }

  }


}
