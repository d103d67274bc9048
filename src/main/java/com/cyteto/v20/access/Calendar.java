package com.cyteto.v20.access;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.time.PureDate;

/**
 * The working calendar of a user (or his company), as a directory service provides it: which days
 * are holidays and how many days a week are worked.
 */
public interface Calendar {

    /**
     * 0 for a working day, 1 for a half holiday, 2 for a full holiday.
     */
    byte isWorkingDay( Application application, PureDate date );


    /**
     * Working days per week, counted from Monday: 5 leaves out Saturday and Sunday, 6 leaves out
     * Sunday, 7 counts every day.
     */
    Integer getWorkingDaysWeek();

}
