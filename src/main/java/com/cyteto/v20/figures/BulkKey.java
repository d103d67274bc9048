package com.cyteto.v20.figures;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.SimpleCompoundKey;

/**
 * One figure to compute in bulk: the figure with its range, interval and flat flag. Keys with
 * equal parts are equal, so a set holds each combination once.
 */
public class BulkKey {

    private final FigureId figureId;
    private final FigureRange range;
    private final TimeInterval interval;
    private final boolean flat;


    public BulkKey( FigureId figureId, FigureRange range, TimeInterval interval, boolean flat ) {
        this.figureId = figureId;
        this.range = range;
        this.interval = interval;
        this.flat = flat;
    }


    public FigureId getFigureId() {
        return figureId;
    }


    public FigureRange getRange() {
        return range;
    }


    public TimeInterval getInterval() {
        return interval;
    }


    public boolean isFlat() {
        return flat;
    }


    @Override
    public boolean equals( Object object ) {
        return object instanceof BulkKey && key().equals( ( (BulkKey) object ).key() );
    }


    @Override
    public int hashCode() {
        return key().hashCode();
    }


    private SimpleCompoundKey key() {
        return new SimpleCompoundKey( figureId, range, interval, flat );
    }

}
