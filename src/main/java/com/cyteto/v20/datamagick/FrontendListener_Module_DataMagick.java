/*
 * View action listener whose index handler shows an "Indexing..." bubble through the view's
 * application; no indexing work is started here.
 */
package com.cyteto.v20.datamagick;

import com.cyteto.v20.action.listener.DefaultViewActionListener;
import com.cyteto.v20.gui.View;

import java.awt.event.ActionEvent;

public class FrontendListener_Module_DataMagick
  extends DefaultViewActionListener {
  

  public FrontendListener_Module_DataMagick() {

  }
  

  public void index(
    ActionEvent e,
    View view) throws Exception {
    view.getApplication().bubble( "Indexing..." );
  }

}
