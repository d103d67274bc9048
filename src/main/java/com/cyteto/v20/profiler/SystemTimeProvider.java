package com.cyteto.v20.profiler;

import com.cyteto.v20.application.components.ServerComponent;

/**
 * TimeProvider that gets time from system.
 *
 */
public class SystemTimeProvider implements MilliTimeProvider, ServerComponent {

  @Override
  public long time() {

    // Wall-clock milliseconds, so values jump if the system clock is changed.
    return System.currentTimeMillis();
  }


  @Override
  public void reload() {

    // nothing to reload
  }

}
