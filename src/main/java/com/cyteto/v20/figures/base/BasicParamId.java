/*
 * Key that identifies one figure computation by document id, range, flat flag, dates and
 * accumulation begin, for use in hashed lookups. The hash is computed once in the constructor
 * through SimpleCompoundKey, and equals compares the same fields. For a TOTAL range only the
 * document id, range and flat flag count, so two total ids that carry different dates are equal.
 * For other ranges the dates and accumulation begin are compared through DateUtils.equal, which
 * handles nulls on either side. The interval is stored and exposed but plays no part in hashing or
 * equality.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.figures.FigureParamId;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BasicParamId implements FigureParamId {
    
    private DocumentId documentId;
    public FigureRange range;
    private Date date1;
    private Date date2;
    private Date accumulationBegin;
    /**
     * Fixed at construction from the same fields equals compares, so it matches equality only
     * while those fields keep their constructed values.
     */
    private int hashCode;
    private TimeInterval interval;
    private boolean isFlat;
    
    public BasicParamId( DocumentId documentId, FigureRange range, TimeInterval interval, 
            Date date1, Date date2, Date accumulationBegin, boolean isFlat ) {
        this.documentId = documentId;
        this.range = range;
        this.interval = interval;
        this.date1 = date1;
        this.date2 = date2;
        this.accumulationBegin = accumulationBegin;
        this.isFlat = isFlat;
        // E.g. two TOTAL ids for one document and the same flat flag hash alike even if one of
        // them carries dates.
        if( range == FigureRange.TOTAL ) {
            hashCode = new SimpleCompoundKey( documentId, range, isFlat ).hashCode();
        }
        else {
            hashCode = new SimpleCompoundKey( documentId, range, isFlat, date1, date2, accumulationBegin ).hashCode();
        }
    }

    /**
     * Shortcut for a total id, with no interval, dates or accumulation begin.
     */
    public static FigureParamId total( Document document, boolean isFlat ) {
        return new BasicParamId( document.getId(), FigureRange.TOTAL, null, null, null, null, isFlat );
    }
    


    /**
     * @return the documentId
     */
    public DocumentId getDocumentId() {
        return documentId;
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



    /* 
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        return hashCode;
    }

    
    /* 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        
        // Precondition: obj must be a non-null FigureParamId, since it is cast without a type
        // check.
        FigureParamId other = (FigureParamId)obj;
        
        // The branch is chosen by this id's range; the other id must then also be TOTAL.
        if( range == FigureRange.TOTAL ) {
            return isFlat == other.isFlat() &&
            		other.getDocumentId().equals( documentId ) && 
                    other.getRange() == FigureRange.TOTAL;
        }
        else {
            // Same field set as the non-total hash, with the range compared by identity.
            return isFlat == other.isFlat() &&
                    other.getDocumentId().equals( documentId ) && 
                    range == other.getRange() &&
                    DateUtils.equal( other.getDate1(), date1 ) &&
                    DateUtils.equal( other.getDate2(), date2 ) &&  
                    DateUtils.equal( other.getAccumulationBegin(), accumulationBegin );
           }
        
    }


    /**
     * Date-only pattern, yyyy-MM-dd, used by toString for every date it prints.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat( "yyyy-MM-dd" );

    
    /* 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append( documentId.toString() );
        result.append( ' ' );
        // ACCUMULATED prints the accumulation begin and date2 after the name, other non-total
        // ranges print date1 and date2 without the name, and " (flat)" is appended whenever the
        // flag is set.
        if( range == FigureRange.TOTAL ) {
            result.append( range.getName() );
        } else if( range == FigureRange.ACCUMULATED ) {
            result.append( range.getName() );
            if( accumulationBegin != null ) {
                result.append( " " + DATE_FORMAT.format( accumulationBegin ) );
            }
            if( date2 != null ) {
                result.append( " " + DATE_FORMAT.format( date2 ) );
            }       
        } else {
            if( date1 != null ) {
                result.append( DATE_FORMAT.format( date1 ) );
            }
            if( date2 != null ) {
                result.append( " " + DATE_FORMAT.format( date2 ) );
            }
        }
        if( isFlat ) {
            result.append( " (flat)" );
        }
        return result.toString();
    }


    /* 
     * @see com.cyteto.v20.figures.FigureParamId#getInterval()
     */
    public TimeInterval getInterval() {
        return interval;
    }


    public Date getAccumulationBegin() {
        return accumulationBegin;
    }
    
    
    /* 
     * @see com.cyteto.v20.figures.FigureParamId#isFlat()
     */
    public boolean isFlat() {
        return isFlat;
    }

}
