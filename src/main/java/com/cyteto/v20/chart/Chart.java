package com.cyteto.v20.chart;

import com.cyteto.v20.application.BsmException;

import java.util.Set;

public interface Chart {

    /**
     * Fills the given result from the parameters; the chart's work is done here.
     */
    boolean evaluate (ChartParameters parameters, ChartResult result) throws BsmException;
    ChartResult execute (ChartParameters parameters, boolean forBackground);
    /**
     * Problems with the parameters are reported into the given result rather than thrown.
     */
    void checkParameters (ChartResult errors);

    /**
     * Set the source that is performing the chart.
     *
     * @param source The performing source.
     */
    void setPerformingSource (String source);

    /**
     * Returns the fields the chart can be sorted by.
     *
     * @return A Set of fields.
     */
    Set getSortableFields ();

    /**
     * Set the prepared flag. This can be used if special preparations have to be done before the
     * proper charting.
     *
     * @param prepared The prepared flag.
     */
    void setPrepared (boolean prepared);

}
