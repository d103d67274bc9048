package com.cyteto.v20.figures.impl;

import com.cyteto.v20.figures.FiguresConfig;

import java.io.Serializable;

/**
 * Fixed figures settings, for applications that run without the server's configuration: cached
 * figures are accepted for a day and recalculated when older than that.
 */
public class FiguresConfigSnapshot implements FiguresConfig, Serializable {

    private static final long serialVersionUID = 1L;

    public static final double DEFAULT_MAX_AGE = 24.0;

    private final double maxAgeInViews;
    private final double maxAgeInReports;
    private final double recalculateIfOlder;


    public FiguresConfigSnapshot() {
        this( DEFAULT_MAX_AGE, DEFAULT_MAX_AGE, DEFAULT_MAX_AGE );
    }


    public FiguresConfigSnapshot( double maxAgeInViews, double maxAgeInReports, double recalculateIfOlder ) {
        this.maxAgeInViews = maxAgeInViews;
        this.maxAgeInReports = maxAgeInReports;
        this.recalculateIfOlder = recalculateIfOlder;
    }


    @Override
    public double getMaxAgeInViews() {
        return maxAgeInViews;
    }


    @Override
    public double getMaxAgeInReports() {
        return maxAgeInReports;
    }


    @Override
    public double getRecalculateIfOlder() {
        return recalculateIfOlder;
    }

}
