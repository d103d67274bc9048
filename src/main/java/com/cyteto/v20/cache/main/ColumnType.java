/*
 * Lists the value types a cache column can hold, as plain constants.
 */
package com.cyteto.v20.cache.main;


public enum ColumnType {

    STRING,
    INTEGER,
    FLOAT,
    BOOLEAN,
    DATE,
    DATETIME,
    TIME,
    LIST;

}
