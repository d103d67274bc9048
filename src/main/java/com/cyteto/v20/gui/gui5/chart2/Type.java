/*
 * Lists the supported chart kinds. Each kind carries the type string written into the JSON, and
 * maps to the producer that builds its data and to the flags Chart writes into the config block.
 * STACKED_BAR shares "bar" with BAR and differs from it only in isStacked. linear() serves charts
 * without periods and periodic() serves charts with them; BUBBLE has no periodic output and gets
 * an empty object.
 */
package com.cyteto.v20.gui.gui5.chart2;

import com.cyteto.v20.gui.gui5.chart2.data.BijectiveProducer;
import com.cyteto.v20.gui.gui5.chart2.data.EmptyProducer;
import com.cyteto.v20.gui.gui5.chart2.data.LineProducer;
import com.cyteto.v20.gui.gui5.chart2.data.Linear;
import com.cyteto.v20.gui.gui5.chart2.data.Periodic;
import com.cyteto.v20.gui.gui5.chart2.data.ScatterProducer;
import com.cyteto.v20.gui.gui5.chart2.data.SurjectiveProducer;

public enum Type {
    BAR( "bar" ),
    BUBBLE( "bubble" ),
    DOUGHNUT( "doughnut" ),
    FUNNEL( "funnel" ),
    LINE( "line" ),
    PIE( "pie" ),
    POLAR( "polarArea" ),
    RADAR( "radar" ),
    STACKED_BAR( "bar" );

    private final String type;

    Type( String type ) {
        this.type = type;
    }

    String getType() {
        return type;
    }

    /**
     * Without periods, bubble rows become single-point datasets, doughnut, pie and polar get
     * per-label colors, and every other kind uses SurjectiveProducer.
     */
    public Linear linear() {
        switch ( this ) {
            case BUBBLE:
                return new ScatterProducer();
            case DOUGHNUT:
            case PIE:
            case POLAR:
                return new BijectiveProducer();
            default:
                return new SurjectiveProducer();
        }
    }

    /**
     * With periods, LINE gets a producer that draws one line per row and y header across the
     * periods.
     */
    public Periodic periodic() {
        switch ( this ) {
            case LINE:
                return new LineProducer();
            case BUBBLE:
                return new EmptyProducer();
            case DOUGHNUT:
            case PIE:
            case POLAR:
                return new BijectiveProducer();
            default:
                return new SurjectiveProducer();
        }
    }

    /**
     * Written into each dataset's fill flag by Helper.createDataset.
     */
    public boolean isFill() {
        return switch ( this ) {
            case LINE, RADAR -> false;
            default -> true;
        };
    }

    boolean isRadial() {
        return switch ( this ) {
            case POLAR, RADAR -> true;
            default -> false;
        };
    }

    boolean isBijective() {
        return switch ( this ) {
            case DOUGHNUT, PIE, POLAR -> true;
            default -> false;
        };
    }

    boolean hasAxes() {
        return switch ( this ) {
            case DOUGHNUT, FUNNEL, PIE -> false;
            default -> true;
        };
    }

    boolean isStacked() {
        return this == STACKED_BAR;
    }

    /**
     * Only BUBBLE forces axis titles in Chart.json, whatever the period and y counts.
     */
    boolean labelAxes() {
        return this == BUBBLE;
    }

    public boolean isContinuous() {
        return this == LINE || this == RADAR;
    }
}
