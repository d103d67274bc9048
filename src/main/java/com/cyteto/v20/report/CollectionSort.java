package com.cyteto.v20.report;

/**
 * The order of the elements of a collection value in a report cell; without a sort (null) they
 * keep their stored order. Published as the server collection "CollectionSort".
 */
public enum CollectionSort {

    Ascending,
    Descending

}
