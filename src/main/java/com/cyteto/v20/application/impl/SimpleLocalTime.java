package com.cyteto.v20.application.impl;

import com.cyteto.v20.application.LocalTime;

/**
 * The local time of this machine, without any configured time difference; used where no
 * application is at hand.
 */
public class SimpleLocalTime extends LocalTime {

}
