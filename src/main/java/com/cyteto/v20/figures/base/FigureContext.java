package com.cyteto.v20.figures.base;

import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.scripting.bsh.ContextParameters;

/**
 * What a bsh figure script gets: the document of the parameter, and under the names "clientId",
 * "figureId", "figureParam", "figuresManager" and "maxAge" the inputs of the calculation. The
 * script hands back its Result with setResult.
 */
public class FigureContext extends ContextParameters {

    private static final long serialVersionUID = 1L;


    public FigureContext( String clientId, BshFigureId figureId, FigureParam figureParam,
            FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

        super( figureParam.getDocument() );
        put( "clientId", clientId );
        put( "figureId", figureId );
        put( "figureParam", figureParam );
        put( "figuresManager", figuresManager );
        put( "maxAge", maxAge );
    }

}
