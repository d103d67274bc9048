package com.cyteto.v20.timedaction;

/**
 * The worker records Success, Failure or Exception per run. Running is its starting value.
 */
public enum TimedActionState {
  
  Success,
  Failure,
  Timeout,
  Exception,
  
  // Only for internal use
  Running,
  Undefined
  
}
