package com.cyteto.v20.util;

import java.util.Date;

/**
 * Decides for each day whether it belongs to a period (see DateUtils.findPeriods). A filler day
 * does not belong to a period by itself, but may bridge two included days.
 */
public interface DateIncluded {

	boolean isIncluded( Date date );

	boolean isFiller( Date date );

}
