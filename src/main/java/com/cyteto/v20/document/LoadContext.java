package com.cyteto.v20.document;

/**
 * Tells a list loader which document a row of a grid belongs to, so that values offered in that
 * row can depend on the row's document.
 */
public interface LoadContext {

    /**
     * True for a context that knows no documents.
     */
    boolean isNull();

    /**
     * The document of the grid row, or null if there is none.
     */
    Document getContextDocument( int gridRow );

}
