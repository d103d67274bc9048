package com.cyteto.v20.consolidator2;

/**
 * Settings of a consolidator.
 */
public class ConsolidatorConfig {

    private final long keepRunningMillis;

    /**
     * @param keepRunningMillis how long after the last request the requests of the last loop are
     *            run again
     */
    public ConsolidatorConfig( long keepRunningMillis ) {
        this.keepRunningMillis = keepRunningMillis;
    }

    public long getKeepRunningMillis() {
        return keepRunningMillis;
    }

}
