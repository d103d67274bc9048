package com.cyteto.v20.util.diffpatch.impl;

import com.cyteto.v20.common.constants.DiffType;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.diffpatch.Diff;

/**
 * The difference of one named value, e.g. of a field or a property.
 */
public class ValueDiff implements Diff {


    private final String name;
    private final Value oldValue;
    private final Value newValue;
    private final DiffType diffType;


    /**
     * Compares two values. A missing old value gives ADDED, a missing new value REMOVED.
     */
    public ValueDiff( String name, Value oldValue, Value newValue ) {
        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
        if ( oldValue==null && newValue==null ) {
            diffType = DiffType.EQUAL;
        } else if ( oldValue==null ) {
            diffType = DiffType.ADDED;
        } else if ( newValue==null ) {
            diffType = DiffType.REMOVED;
        } else if ( oldValue.equals( newValue ) ) {
            diffType = DiffType.EQUAL;
        } else {
            diffType = DiffType.CHANGED;
        }
    }


    /**
     * A diff that sets the given value, whatever the value before.
     */
    public ValueDiff( String name, Value value ) {
        this.name = name;
        this.oldValue = null;
        this.newValue = value;
        this.diffType = DiffType.CHANGED;
    }


    /**
     * A diff that leaves the value as it is.
     */
    public ValueDiff( String name ) {
        this( name, null, null );
    }


    @Override
    public DiffType getDiffType() {
        return diffType;
    }


    /**
     * Returns the new value, null for a removal, and source unchanged for EQUAL.
     */
    @Override
    public Object patch( Object source ) {
        if ( diffType==DiffType.EQUAL ) {
            return source;
        }
        if ( diffType==DiffType.REMOVED ) {
            return null;
        }
        return newValue;
    }


    @Override
    public String getKey() {
        return name;
    }


    @Override
    public String describe( String indent ) {
        if ( diffType==DiffType.EQUAL ) {
            return "";
        }
        return indent + name + ": " + diffType + " " + oldValue + " -> " + newValue;
    }


    @Override
    public String toString() {
        return describe( "" );
    }


    @Override
    public int getDiffCount() {
        return diffType==DiffType.EQUAL ? 0 : 1;
    }


    /**
     * The value to store in a diff definition: the new value, or the old one if there is no new
     * value.
     */
    public Value store() {
        return newValue!=null ? newValue : oldValue;
    }


}
