package com.cyteto.v20.util.diffpatch.impl;

import com.cyteto.v20.common.constants.DiffType;
import com.cyteto.v20.util.diffpatch.Diff;

import java.util.Collection;

/**
 * A diff made of several diffs, e.g. of the fields or properties of a document.
 */
public abstract class AbstractDiffCollection implements Diff {


    private final String key;


    public AbstractDiffCollection( String key ) {
        this.key = key;
    }


    public abstract Collection<? extends Diff> getDiffs();


    /**
     * EQUAL when all contained diffs are EQUAL (or there are none), CHANGED otherwise.
     */
    @Override
    public DiffType getDiffType() {
        for ( Diff diff : getDiffs() ) {
            if ( diff.getDiffType()!=DiffType.EQUAL ) {
                return DiffType.CHANGED;
            }
        }
        return DiffType.EQUAL;
    }


    @Override
    public String getKey() {
        return key;
    }


    /**
     * The descriptions of the contained diffs that are not EQUAL, one after another.
     */
    @Override
    public String describe( String indent ) {
        StringBuilder result = new StringBuilder();
        for ( Diff diff : getDiffs() ) {
            if ( diff.getDiffType()!=DiffType.EQUAL ) {
                if ( result.length()>0 ) {
                    result.append( "\n" );
                }
                result.append( diff.describe( indent ) );
            }
        }
        return result.toString();
    }


    @Override
    public int getDiffCount() {
        int count = 0;
        for ( Diff diff : getDiffs() ) {
            count += diff.getDiffCount();
        }
        return count;
    }


}
