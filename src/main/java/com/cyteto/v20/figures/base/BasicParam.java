/*
 * Holds the parameters for computing one document's figure: a range (total, period or
 * accumulated), an optional time interval, two bounding dates and a flat flag, plus accumulation
 * and report begin dates set after construction. The static factories build total or period
 * parameters. previous and previousPeriod step back one interval from a start date through
 * DateUtils. getId builds a BasicParamId from the current fields on first use and caches it;
 * setFlat discards that cache when the flag changes, but setAccumulationBegin does not, so the
 * accumulation begin has to be set before the first getId call. forDocument copies every setting,
 * both begin dates included, onto another document.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FigureParamId;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BasicParam implements FigureParam {
    
    private Document document;
    private FigureRange range; // kind of figure
    private Date date1;
    private Date date2;
    private Date accumulationBegin;
    private Date reportBegin;
    
    /**
     * Built on the first getId call and cleared only by setFlat.
     */
    private FigureParamId id;
    private TimeInterval interval;
    private boolean isFlat;

    
    public BasicParam( Document document, FigureRange range, TimeInterval interval, 
            Date date1, Date date2, boolean isFlat ) {
        this.document = document;
        this.range = range;
        this.interval = interval;
        this.date1 = date1;
        this.date2 = date2;
        this.isFlat = isFlat;
    }

    /**
     * Alternative constructor based on TimePeriod.
     * 
     * @param document
     * @param range
     * @param interval
     * @param timePeriod
     * @param isFlat
     */
    public BasicParam( Document document, FigureRange range, TimeInterval interval,
            TimePeriod timePeriod, boolean isFlat ) {
        // A null period gives null for both dates; otherwise each bound is the Date taken from the
        // period's start or end.
        this( document, range, interval, 
                getStart( timePeriod ), 
                getEnd( timePeriod ), 
                isFlat );
    }

    private static Date getEnd( TimePeriod timePeriod ) {
        return timePeriod == null ? null : timePeriod.getEnd().getTime();
    }

    private static Date getStart( TimePeriod timePeriod ) {
        return timePeriod == null ? null : timePeriod.getStart().getTime();
    }
    
    public static FigureParam total( Document document, boolean isFlat ) {
        return new BasicParam( document, FigureRange.TOTAL, null, null, null, isFlat );
    }
    
    public static FigureParam period( Document document, Date start, Date end, boolean isFlat ) {
        // If either bound is missing, the result falls back to a TOTAL range with no dates rather
        // than a half-open period.
        if (start == null || end == null) {
            return new BasicParam( document, FigureRange.TOTAL, null, null, null, isFlat );
        }
        else {
            return new BasicParam( document, FigureRange.PERIOD, null, start, end, isFlat );
        }
    }
    
    /**
     * Returns the interval before the one containing first. If first is not the exact start of its
     * own interval, the end is moved to the day before first, e.g. first = 15 March inside an
     * interval starting 1 March gives an end of 14 March. When first is that start, the previous
     * interval is returned unchanged.
     */
    public static TimePeriod previous(Date first, TimeInterval interval) {
        TimePeriod period = DateUtils.findPreviousInterval( first, interval );
        
        TimePeriod current = DateUtils.findInterval( first, interval );
        if ( current.getStart().getTime().compareTo( first ) != 0 ) {
            DateTime date = new DateTime( first );
            date.add( Calendar.DAY_OF_MONTH, -1);
            period.setEnd( date );
        } 
        
        return period;

    }
    
    /**
     * Applies the same end adjustment as previous, but only for accumulated parameters. The new
     * parameter keeps the document, range, interval and flat flag but not the accumulation or
     * report begin dates.
     */
    @Deprecated
    public static FigureParam previousPeriod(FigureParam figureParam) {

        Date first = figureParam.getDate1();
        TimeInterval interval = figureParam.getInterval();
        TimePeriod period = DateUtils.findPreviousInterval( first, interval );
        
        if (figureParam.isAccumulated()) {
            TimePeriod current = DateUtils.findInterval( first, interval );
            if ( current.getStart().getTime().compareTo( first ) != 0 ) {
                DateTime date = new DateTime( first );
                date.add( Calendar.DAY_OF_MONTH, -1);
                period.setEnd( date );
            } 
        }
        
        return new BasicParam( figureParam.getDocument(),
                figureParam.getRange(),
                figureParam.getInterval(),
                period, 
                figureParam.isFlat() );
            
    }
    
    
    
    /* 
     * @see com.cyteto.v20.figures.FigureParam#forDocument(com.cyteto.v20.document.Document)
     */
    public FigureParam forDocument( Document document ) {
        // The begin dates go through setters because the constructor has no slots for them; the
        // cached id is not carried over, so the copy builds its own for the new document.
        FigureParam param = new BasicParam( document, range, interval, 
                date1, date2, isFlat );
        param.setAccumulationBegin( this.accumulationBegin );
        param.setReportBegin( this.reportBegin );
        return param;
    }
    

    /**
     * @return the document
     */
    public Document getDocument() {
        return document;
    }


    /**
     * @return the range
     */
    public FigureRange getRange() {
        return range;
    }



    /**
     * @return the date1
     */
    public Date getDate1() {
        return date1;
    }


    /**
     * @return the date2
     */
    public Date getDate2() {
        return date2;
    }
    
    /**
     * SimpleDateFormat is not thread-safe, which is why each use in toString synchronizes on this
     * shared instance.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat( "yyyy-MM-dd" );


    /* 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        // Needs a non-null document.
        result.append( document.getType() + " " + document.getId() );
        result.append( ' ' );
        // TOTAL prints only the range name, ACCUMULATED adds date2, and any other range prints
        // date1 and date2 without the name; the flat flag is not shown.
        if( range == FigureRange.TOTAL ) {
            result.append( range.getName() );
        } else if( range == FigureRange.ACCUMULATED ) {
            result.append( range.getName() );
            if( date2 != null ) {
                synchronized( DATE_FORMAT ) {
                    result.append( " " + DATE_FORMAT.format( date2 ) );
                }
            }
        } else {
            if( date1 != null ) {
                synchronized( DATE_FORMAT ) {
                    result.append( DATE_FORMAT.format( date1 ) );
                }
            }
            if( date2 != null ) {
                synchronized( DATE_FORMAT ) {
                    result.append( " " + DATE_FORMAT.format( date2 ) );
                }
            }
        }
        return result.toString();
    }

    
    public FigureParamId getId() {
        // The id captures the fields as they are at the first call. reportBegin is never part of
        // it, and later changes to accumulationBegin do not reach an id already built.
        if (id == null) {
            id = new BasicParamId( document.getId(), 
                    range, 
                    interval, 
                    date1, 
                    date2, 
                    accumulationBegin, 
                    isFlat );
        }
        return id;
    }


    /**
     * @return the interval
     */
    public TimeInterval getInterval() {
        return interval;
    }


    /**
     * @return true if the range is TOTAL
     */
    public boolean isTotal() {
        return range == FigureRange.TOTAL;
    }
    
    public boolean isAccumulated() {
        return range == FigureRange.ACCUMULATED;
    }

    
    public Date getAccumulationBegin() {
        return accumulationBegin;
    }

    public void setAccumulationBegin( Date accumulationBegin ) {
        this.accumulationBegin = accumulationBegin;
    }


    /**
     * @return the reportBegin
     */
    public Date getReportBegin() {
        return reportBegin;
    }


    /**
     * @param reportBegin the reportBegin to set
     */
    public void setReportBegin( Date reportBegin ) {
        this.reportBegin = reportBegin;
    }


    public boolean isFlat() {
        return isFlat;
    }

    public void setFlat( boolean isFlat ) {
        // Only a real change clears the cached id, so the next getId reflects the new flag.
        if (this.isFlat != isFlat) {
            this.isFlat = isFlat;
            this.id = null;
        }
    }

}
