package com.cyteto.v20.figures.base;

import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureSource;
import com.cyteto.v20.figures.FigureType;

/**
 * A figure named type_source_documenttype, e.g. "sum_doc_invoice", computed by a registered
 * factory.
 */
public class SimpleFigureId extends FigureId {

    private static final long serialVersionUID = 1L;


    public SimpleFigureId( FigureType figureType, FigureSource figureSource, String documentType ) {
        super( figureType + "_" + figureSource + "_" + documentType );
    }

}
