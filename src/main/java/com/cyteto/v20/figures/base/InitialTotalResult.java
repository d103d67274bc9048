package com.cyteto.v20.figures.base;

import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.constants.FigureRange;

import java.util.Date;

/**
 * The non-flat TOTAL value of a figure for a document, computed now; FiguresManager stores it as
 * the starting point of the persistent total. The value may be null.
 */
public class InitialTotalResult extends BasicResult {

    public InitialTotalResult( FigureId figureId, DocumentId documentId, Value value ) {
        super( new SimpleResultId( figureId,
                new BasicParamId( documentId, FigureRange.TOTAL, null, null, null, null, false ) ),
            new SimpleDatedValue( value, new Date() ) );
    }

}
