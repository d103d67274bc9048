package com.cyteto.v20.figures;

import com.cyteto.v20.controlling.drill.FigureRequest;
import com.cyteto.v20.figures.exceptions.InvalidIdException;

/**
 * Turns figure names into figure ids, and request names (figure type and source) into figure
 * requests.
 */
public interface FigureIdManager {

    /**
     * Like parse, but may hand out an id parsed before.
     */
    FigureId getId( String idName ) throws InvalidIdException;

    FigureRequest getRequest( String requestName ) throws InvalidIdException;

    FigureId parse( String idName ) throws InvalidIdException;

    FigureRequest parseRequest( String requestName ) throws InvalidIdException;

}
