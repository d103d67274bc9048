/*
 * Builds a small form view with a title label, a labelled "Question" field and an "Answer" button,
 * and handles its own button. The constructor registers the view as its own callback, so the
 * button's "Answer" action event comes back to execute. execute then shows an "Answer" bubble, and
 * the field's value is not read at any point. The layout is placed with a BsmGeometry that the
 * constructor advances after each widget it adds.
 */
package com.cyteto.v20.datamagick;

import com.cyteto.bsmapi.BsmActionReference;
import com.cyteto.bsmapi.BsmCallback;
import com.cyteto.bsmapi.BsmGeometry;
import com.cyteto.bsmapi.BsmGui;
import com.cyteto.bsmapi.BsmImageReference;
import com.cyteto.bsmapi.BsmSession;
import com.cyteto.bsmapi.BsmView;
import com.cyteto.bsmapi.local.SimpleLocalText;

public class MainView
  extends BsmView
  implements BsmCallback {
  
  
  public MainView(BsmSession session, BsmGui gui) {
    super(
      session,
      gui,
      null,
      "DataMagick",
      null,
      SimpleLocalText.name( "DataMagick" ),
      BsmImageReference.pixel( "asterisk_orange" ));
    setCallback( this );
    
    BsmGeometry geom = new BsmGeometry( 0, 0, 1, 1, null, null ).next();
    
    addLabel( geom, SimpleLocalText.name( "DataMagick" ));
    
    geom = geom.newLine();
    
    addLabel( geom, SimpleLocalText.name( "Question" ));
    
    geom = geom.next();
    addField( geom, "Question" );
    
    geom = geom.newLine().next();
    addButton(
      geom,
      SimpleLocalText.name( "Answer" ),
      BsmImageReference.pixel( "asterisk_orange" ),
      BsmActionReference.actionEvent( "Answer" ));
  }


  @Override
  public void execute(BsmActionReference aref) {
    // Event names other than "Answer" fall through and are ignored.
    if (aref.getEventName().equals( "Answer" )) {
      gui.bubble( SimpleLocalText.name( "Answer" ));
    }
    
  }

}
