package com.cyteto.v20.figures;

import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.figures.base.ResultType;

/**
 * Outcome of one figure calculation, identified by its ResultId.
 */
public interface Result {

    ResultId getId();
    ResultType getType();
    DatedValue getValue();

    /**
     * Get age of result in hours.
     */
    double getAge( long now );
    /**
     * Set by FiguresManager when a stale cached result is returned without recalculation.
     */
    boolean getOutdated();
    void setOutdated( boolean outdated );
    /**
     * True only for results freshly computed in getFigure, not for cache hits.
     */
    boolean getCalculated();
    void setCalculated( boolean calculated );

    /*
     * Sum up (or apply accumulation method to figures) of collection result.
     * The result object of the param must match.
     */
    void add(Result result);
}
