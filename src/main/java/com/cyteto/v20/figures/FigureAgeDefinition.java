/*
 * Describes how old a cached figure result may be and still count as fresh, together with flags
 * that control caching and recalculation. The limit comes from a fixed value, from a mode, or, in
 * CALCULATION mode, from a timestamp taken when the object is built. copy lets a caller change the
 * flags without touching a shared instance.
 */
package com.cyteto.v20.figures;

import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.util.DateUtils;

public class FigureAgeDefinition {

    /**
     * The default of MAX_VALUE sets no age limit, so a definition built from a null or other mode
     * accepts results of any age.
     */
    private double maxAge = Double.MAX_VALUE;
    private FigureAgeMode ageMode = null;
    /**
     * This stays zero unless CALCULATION mode set it, and a positive value makes getMaxAge ignore
     * maxAge.
     */
    private long calculationTimestamp;
    private boolean doCache = true;
    private boolean recalculateOutdated = true;
    private boolean recalculateEmpty = false;


    /**
     * Only copy uses this constructor; it then overwrites every field.
     */
    private FigureAgeDefinition() {
    }


    public FigureAgeDefinition copy() {

        FigureAgeDefinition result = new FigureAgeDefinition();
        result.maxAge = maxAge;
        result.ageMode = ageMode;
        result.calculationTimestamp = calculationTimestamp;
        result.doCache = doCache;
        result.recalculateOutdated = recalculateOutdated;
        result.recalculateEmpty = recalculateEmpty;
        return result;
    }


    public FigureAgeDefinition( double maxAge ) {

        this.maxAge = maxAge;
    }


    public FigureAgeDefinition( FigureAgeMode ageMode ) {

        this.ageMode = ageMode;
        if ( ageMode != null ) {

            if ( ageMode == FigureAgeMode.CURRENT ) {

                maxAge = 0.0;

            } else if ( ageMode == FigureAgeMode.CALCULATION ) {

                maxAge = 0.0;
                calculationTimestamp = System.currentTimeMillis();
            }
        }
    }


    public FigureAgeDefinition( double maxAge, FigureAgeMode ageMode ) {

        this.maxAge = maxAge;
        this.ageMode = ageMode;

        if ( ageMode != null ) {

            if ( ageMode == FigureAgeMode.CALCULATION ) {

                calculationTimestamp = System.currentTimeMillis();
            }
        }
    }


    /**
     * Get the maximum tolerable age in hours.
     */
    public double getMaxAge( long now ) {

        // In CALCULATION mode the allowed age is the time since construction, so it grows as the
        // calculation runs and accepts results computed since it began.
        if ( calculationTimestamp > 0 ) {

            return DateUtils.getHours( now - calculationTimestamp );

        } else {

            return maxAge;
        }
    }


    public FigureAgeMode getAgeMode() {

        return ageMode;
    }


    public boolean doCache() {

        return doCache;
    }


    public void setCache( boolean doCache ) {

        this.doCache = doCache;
    }


    public boolean recalculateOutdated() {

        return recalculateOutdated;
    }


    public void setRecalculateOutdated( boolean recalculateOutdated ) {

        this.recalculateOutdated = recalculateOutdated;
    }


    public boolean recalculateEmpty() {

        return recalculateEmpty;
    }


    public void setRecalculateEmpty( boolean recalculateEmpty ) {

        this.recalculateEmpty = recalculateEmpty;
    }


    @Override
    public String toString() {

        // The output shows only the mode and the fixed age, not the timestamp or the flags.
        return ageMode + " " + maxAge;
    }
}
