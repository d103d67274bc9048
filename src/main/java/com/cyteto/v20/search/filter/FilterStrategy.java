package com.cyteto.v20.search.filter;

import com.cyteto.v20.document.Document;

/**
 * Strategy for filtering a {@link Document}.
 *
 */
interface FilterStrategy {

    /**
     * Tests if the given document still matches the filter of the particular implementation.
     *
     * @param document the document to be tested.
     * @return <code>true</code> if the document matches.
     */
    boolean matches(Document document);

}
