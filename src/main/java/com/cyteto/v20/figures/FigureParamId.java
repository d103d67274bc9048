package com.cyteto.v20.figures;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.figures.constants.FigureRange;

import java.util.Date;

/**
 * Parameter part of a ResultId. Together with the figure id, it identifies a cached result.
 */
public interface FigureParamId {

    DocumentId getDocumentId();
    FigureRange getRange();
    TimeInterval getInterval();
    Date getDate1();
    Date getDate2();

    /**
     * By accumulating over time, the start of the figure can be limited.
     */
    Date getAccumulationBegin();

    boolean isFlat();
}
