package com.cyteto.v20.report;

import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.util.TimePeriod;

import java.util.Set;
import java.util.TreeSet;

/**
 * The time periods that the interval columns of the reports of a transaction cover, so that
 * figures for them can be computed together. One instance is kept in each transaction, for the
 * thread that runs it.
 */
public class ReportPeriods {

    private static final String KEY = ReportPeriods.class.getName();

    private final Set<TimePeriod> periods = new TreeSet<TimePeriod>();


    /**
     * The instance of the transaction.
     * 
     * @param create true to create it if the transaction holds none yet
     * @return null if there is none and create is false; without a transaction, a new instance
     *         (create true) or null
     */
    public static ReportPeriods getInstance( Transaction transaction, boolean create ) {
        ReportPeriods reportPeriods = transaction == null ? null : transaction.<ReportPeriods>get( KEY );
        if ( reportPeriods == null && create ) {
            reportPeriods = new ReportPeriods();
            if ( transaction != null ) {
                transaction.put( KEY, reportPeriods );
            }
        }
        return reportPeriods;
    }


    /**
     * Adds the period; an equal one already present is kept.
     */
    public void add( TimePeriod period ) {
        periods.add( period );
    }

}
