package com.cyteto.v20.figures.config;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.figures.FiguresConfig;
import com.cyteto.v20.figures.impl.FiguresConfigSnapshot;

/**
 * The server's figures settings, read from the system properties bsm.figures.maxAgeInViews,
 * bsm.figures.maxAgeInReports and bsm.figures.recalculateIfOlder (hours) on start and on every
 * reload. A missing or unreadable property keeps the default of FiguresConfigSnapshot.
 */
public class DefaultFiguresConfig implements FiguresConfig, ServerComponent {

    private FiguresConfig snapshot;


    public DefaultFiguresConfig() {
        reload();
    }


    @Override
    public void reload() {
        snapshot = new FiguresConfigSnapshot(
            hours( "bsm.figures.maxAgeInViews" ),
            hours( "bsm.figures.maxAgeInReports" ),
            hours( "bsm.figures.recalculateIfOlder" ) );
    }


    private static double hours( String property ) {
        try {
            return Double.parseDouble( System.getProperty( property, "" + FiguresConfigSnapshot.DEFAULT_MAX_AGE ) );
        }
        catch ( NumberFormatException ex ) {
            return FiguresConfigSnapshot.DEFAULT_MAX_AGE;
        }
    }


    @Override
    public double getMaxAgeInViews() {
        return snapshot.getMaxAgeInViews();
    }


    @Override
    public double getMaxAgeInReports() {
        return snapshot.getMaxAgeInReports();
    }


    @Override
    public double getRecalculateIfOlder() {
        return snapshot.getRecalculateIfOlder();
    }

}
