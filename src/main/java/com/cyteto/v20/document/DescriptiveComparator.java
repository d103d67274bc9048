package com.cyteto.v20.document;

import com.cyteto.v20.application.Application;

import java.util.Comparator;

/**
 * Orders the values of lists, combo boxes and collections of one session by a sorting, mostly a
 * DescriptiveSorting, which puts links in the order of their captions.
 */
public class DescriptiveComparator implements Comparator<Value> {

    private final Sorting sorting;

    private final Application application;


    public DescriptiveComparator( Sorting sorting, Application application ) {
        this.sorting = sorting;
        this.application = application;
    }


    @Override
    public int compare( Value o1, Value o2 ) {
        return sorting.compare( application, o1, o2 );
    }

}
