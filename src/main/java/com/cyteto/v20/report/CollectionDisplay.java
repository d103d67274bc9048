package com.cyteto.v20.report;

/**
 * How a report cell shows the elements of a collection value: as numbered lines, one separated
 * list (comma, semicolon, space, tab or new line), or one report row for each element.
 * Published as the server collection "CollectionDisplay".
 */
public enum CollectionDisplay {

    Numbered,
    CommaSeparated,
    SemicolonSeparated,
    SpaceSeparated,
    TabSeparated,
    NewLineSeparated,
    MultiRow

}
