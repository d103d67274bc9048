package com.cyteto.v20.util.diffpatch;

import com.cyteto.v20.common.constants.DiffType;

/**
 * The difference between two versions of an object. A diff can describe itself and be applied
 * to (patch) another object of the same kind.
 */
public interface Diff {


    /**
     * @return EQUAL, ADDED, REMOVED or CHANGED
     */
    public DiffType getDiffType();


    /**
     * Applies this difference to source and returns the result. Depending on the kind of object
     * source is changed in place, or a new object is returned.
     */
    public Object patch( Object source );


    /**
     * @return the key under which this diff stands in its parent, or null
     */
    public Object getKey();


    /**
     * @return a readable description of the differences, each line starting with indent
     */
    public String describe( String indent );


    /**
     * @return the number of single differences
     */
    public int getDiffCount();


}
