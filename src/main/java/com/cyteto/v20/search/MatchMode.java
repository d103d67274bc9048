package com.cyteto.v20.search;

/**
 * How the words of a search must match: One - at least one of the words, All - every word.
 */
public enum MatchMode {
    One,
    All
}
