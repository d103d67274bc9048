/*
 * A deprecated subclass of MemoryLog with no state or behaviour of its own: each constructor
 * passes its arguments unchanged to the matching MemoryLog constructor.
 */
package com.cyteto.v20.log.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;

@Deprecated
public class SimpleMemoryLog extends MemoryLog {

  public SimpleMemoryLog() {
    super();
  }

  public SimpleMemoryLog(Application app) {
    super(app);
  }

  public SimpleMemoryLog(LocalTime localTime) {
    super(localTime);
  }

  public SimpleMemoryLog(Application app, LocalizedString name) {
    super(app, name);
  }

}
