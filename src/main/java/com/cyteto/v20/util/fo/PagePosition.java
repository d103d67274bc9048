package com.cyteto.v20.util.fo;

public enum PagePosition {

    /**
     * For the first page that matches page master condition.
     */
    first,

    /**
     * For the last page that matches page master condition.
     */
    last,

    /**
     * Pages that are neither first nor last.
     */
    rest,

    /**
     * For any page that matches page master condition.
     */
    any,

    /**
     * A sequence that has exactly one page.
     */
    only
    
}
