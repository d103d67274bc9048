package com.cyteto.v20.figures;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.figures.constants.FigureRange;

import java.util.Date;

/**
 * Parameters of one figure calculation. getId supplies the parameter part of the cache key.
 */
public interface FigureParam {

    Document getDocument();

    FigureRange getRange();
    TimeInterval getInterval();
    Date getDate1();
    Date getDate2();

    FigureParamId getId();
    boolean isTotal();

    /**
     * Apply a calculation to all intervals between the start and end within the
     * current range.
     */
    boolean isAccumulated();

    /**
     * By accumulating over time, the start of the figure can be limited.
     */
    Date getAccumulationBegin();
    /**
     * Accumulation in FiguresManager only runs when both this value and the report begin are
     * non-null.
     */
    void setAccumulationBegin( Date begin );

    /**
     * While accumulate is applied the reportBegin makes only sense of accumulation
     * over a time range is calculated.
     */
    Date getReportBegin();
    void setReportBegin( Date reportBegin );

    FigureParam forDocument( Document doc );

    boolean isFlat();

    /**
     * FiguresManager clears this flag on the caller's object when the factory cannot calculate
     * flat figures.
     */
    void setFlat( boolean flat );
}
