package com.cyteto.v20.figures.base;

import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParamId;
import com.cyteto.v20.figures.ResultId;

import java.io.Serializable;
import java.util.Objects;

/**
 * A result id made of a figure id and a parameter id; equal when both are equal. The figure id
 * is null for results of unknown figures.
 */
public class SimpleResultId implements ResultId, Serializable {

    private static final long serialVersionUID = 1L;

    private final FigureId figureId;
    private final FigureParamId paramId;


    public SimpleResultId( FigureId figureId, FigureParamId paramId ) {
        this.figureId = figureId;
        this.paramId = paramId;
    }


    @Override
    public FigureId getFigureId() {
        return figureId;
    }


    @Override
    public FigureParamId getParamId() {
        return paramId;
    }


    @Override
    public boolean equals( Object object ) {
        if ( !( object instanceof ResultId ) ) {
            return false;
        }
        ResultId other = (ResultId) object;
        return Objects.equals( figureId, other.getFigureId() ) && Objects.equals( paramId, other.getParamId() );
    }


    @Override
    public int hashCode() {
        return Objects.hashCode( figureId ) * 31 + Objects.hashCode( paramId );
    }


    @Override
    public String toString() {
        return figureId + " " + paramId;
    }

}
