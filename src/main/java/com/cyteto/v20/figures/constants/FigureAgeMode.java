package com.cyteto.v20.figures.constants;

/**
 * Where a figure is needed, which decides how old a cached value may be: CURRENT takes no cached
 * value, CALCULATION values computed since the calculation began, VIEW_DISPLAY and REPORT_DISPLAY
 * values within the configured maximum ages for views and reports.
 */
public enum FigureAgeMode {

    CURRENT,
    CALCULATION,
    VIEW_DISPLAY,
    REPORT_DISPLAY;

    /**
     * The mode used when a caller does not care: the one for views.
     */
    public static final FigureAgeMode DEFAULT = VIEW_DISPLAY;

}
