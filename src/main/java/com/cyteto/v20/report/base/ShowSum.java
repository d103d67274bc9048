package com.cyteto.v20.report.base;

/**
 * Where the description of the query is shown in a report: above or below the data. Published
 * as the server collection "ShowSum".
 */
public enum ShowSum {

    None,
    Above,
    Below

}
