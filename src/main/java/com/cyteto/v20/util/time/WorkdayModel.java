package com.cyteto.v20.util.time;

/**
 * Defines which dates are to be considered working dates.
 * Some countries have different working days, weekends and other
 * exceptions (like holidays, inventory weeks, ...). To accommodate
 * these specific needs, one implements this interface.
 */
public interface WorkdayModel {

  /**
   * Returns true, if the given date is a working day.
   * Returns false, if the given date is a non-working day,
   * like a weekend, a public holiday or similar.
   */
  public boolean isWorkday( PureDate date );

}
