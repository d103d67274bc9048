package com.cyteto.v20.util;

/**
 * A set of time periods that cannot overlap.
 */

@Deprecated
public class ExclusiveTimePeriods {


}
