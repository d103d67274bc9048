/*
 * Row sequence contract covering adding rows, iteration through hasNext and next, and cleanup.
 */
package com.cyteto.v20.report.stream;

public interface Stream {

    void add( Row row );

    boolean hasNext();

    Row next();

    void cleanup();

}
