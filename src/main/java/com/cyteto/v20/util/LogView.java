package com.cyteto.v20.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.log.gui.SimpleLogView;

/**
 * This class visualizes a {@link Log} in an application.
 * Use {@link SimpleLogView} instead.
 */
@Deprecated
public class LogView extends SimpleLogView {

   /**
    * Since Log extends MemoryLog, it is passed to SimpleLogView unchanged.
    */
   public LogView(Application application, Log log, boolean closeButton) {
      super(application, log, closeButton);
   }

}
