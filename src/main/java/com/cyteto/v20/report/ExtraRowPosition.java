package com.cyteto.v20.report;

/**
 * Where an extra row of a report definition is printed: above or below the column header, or
 * below the footer, after the data and the totals.
 */
public enum ExtraRowPosition {

    ABOVE_HEADER,
    BELOW_HEADER,
    BELOW_FOOTER

}
