package com.cyteto.v20.figures.base;

/**
 * The kind of a figure result: a valid value, a failed calculation, a cached value that was not
 * recalculated, or a figure name that could not be resolved.
 */
public enum ResultType {

    Valid,
    Error,
    Outdated,
    InvalidFigureName;


    public boolean isValid() {
        return this == Valid;
    }


    /**
     * True when no value could be computed: a failed calculation or an unknown figure.
     */
    public boolean isError() {
        return this == Error || this == InvalidFigureName;
    }

}
