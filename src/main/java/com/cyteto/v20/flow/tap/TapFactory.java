/*
 * A server component whose reload does nothing and whose createTap, as written, returns null for
 * any tap configuration.
 */
package com.cyteto.v20.flow.tap;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.flow.Tap;
import com.cyteto.v20.flow.TapConfig;

public class TapFactory implements ServerComponent {

  public void reload() {
  }

  
  public Tap createTap( TapConfig tapConfig ) throws ApplicationException {
    
    Tap result = null;

    return result;
  }



}
