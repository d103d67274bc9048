/*
 * Action listener whose handler runs the Office connection test and shows its collected messages,
 * one per line, in the current view. A TimeoutException becomes a "busy, retry later" warning, and
 * any other exception propagates to the caller.
 */
package com.cyteto.v20.openoffice.gui;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.openoffice.util.DeploymentUtils;
import com.cyteto.v20.util.TimeoutException;

import java.awt.event.ActionEvent;

public class FrontendListener_Office extends DefaultViewActionListener {
  
  private static final long serialVersionUID = 1L;

  
  public void testOpenOfficeConnection( ActionEvent actionEvent, View view ) 
  throws Exception {

    Application application = view.getApplication();
    
    try {

      StringList messages = new StringList( "\n" );

      DeploymentUtils.testConnection( messages );
      
      application.getCurrentView().showMessage( messages.toString() );
      
    }
    catch (TimeoutException ex) {
      
      application.getCurrentView().showWarning( new LocalizedString( "Error", "Office interface is busy, retry later" ) );
      
    }

  }


}
