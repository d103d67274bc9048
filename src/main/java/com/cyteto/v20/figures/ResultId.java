package com.cyteto.v20.figures;

/**
 * Identifies one cached figure result: the figure and its parameters.
 */
public interface ResultId {

    FigureId getFigureId();

    FigureParamId getParamId();

}
