package com.cyteto.v20.util;

/**
 * A time period that is exclusive to others of the same kind.
 */

@Deprecated
public class ExclusiveTimePeriod extends TimePeriod {

}
