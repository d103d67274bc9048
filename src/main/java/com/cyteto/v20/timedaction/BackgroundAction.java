package com.cyteto.v20.timedaction;

/**
 * A planned action started by a user to run in the background (instead of by the time table).
 * Its results are sent as configured for background actions in the system config.
 */
public interface BackgroundAction extends PlannedAction {

}
