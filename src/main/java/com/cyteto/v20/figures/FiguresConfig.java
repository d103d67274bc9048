package com.cyteto.v20.figures;

/**
 * The settings of the figures: how old cached figures may be in views and reports, and from which
 * age the recalculation actions recalculate them. Ages are in hours.
 */
public interface FiguresConfig {

    double getMaxAgeInViews();

    double getMaxAgeInReports();

    double getRecalculateIfOlder();

}
