package com.cyteto.v20.figures;

import java.io.Serializable;

/**
 * Identifies a figure globally. Ids are equal when they are of the same class and have the same
 * text, so they serve as keys of factories and cached results.
 */
public abstract class FigureId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String text;


    protected FigureId( String text ) {
        this.text = text;
    }


    /**
     * Whether results of this figure may be cached.
     */
    public boolean doCache() {
        return true;
    }


    @Override
    public boolean equals( Object object ) {
        return object != null && object.getClass() == getClass()
            && text.equals( ( (FigureId) object ).text );
    }


    @Override
    public int hashCode() {
        return text.hashCode();
    }


    @Override
    public String toString() {
        return text;
    }

}
