/*
 * Any figure request gets a result with no value, no figure id and the InvalidFigureName type, so
 * callers get a result for every parameter instead of null. The private constructor means
 * NULL_FACTORY is the only instance. createBulk builds each result through create, one per
 * document and period pair.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureFactory;
import com.cyteto.v20.figures.FigureId;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.TimePeriod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Stands in for figures without a factory: every result is a value-less InvalidFigureName
 * result.
 */
public class NullFactory implements FigureFactory {

    /**
     * The instance has no state, so one shared object serves every caller.
     */
    public static final NullFactory NULL_FACTORY = new NullFactory();


    private NullFactory() {
    }


    @Override
    public Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {
        // The figure id is null, so SimpleResultId.equals only matches ids whose figure id is also
        // null.
        return new BasicResult( new SimpleResultId( null, param.getId() ), null, ResultType.InvalidFigureName );
    }


    @Override
    public boolean supportsFlatFigure() {
        // Unlike JavaFigure this answers true, because create returns the same invalid result
        // whatever the isFlat flag of the parameter.
        return true;
    }


    @Override
    public FigureId getFigureId() {
        return null;
    }


    @Override
    public Result createInitialTotal( DocumentId documentId, Document doc ) {
        // The parameter id is built the same way as JavaFigure's initial total,
        // BasicParam.total(document, false); documentId is not used.
        return new BasicResult( new SimpleResultId( null, BasicParamId.total( doc, false ) ), null, ResultType.InvalidFigureName );
    }


    @Override
    public Collection<Result> createBulk( String clientId, FigureRange range, TimeInterval interval,
            Collection<Document> calculateDocuments, Collection<TimePeriod> periods,
            FiguresManager figuresManager, FigureAgeDefinition maxAge, boolean isFlat ) {
        Collection<Result> results = new ArrayList<>();
        for ( Document document : calculateDocuments ) {
            for ( TimePeriod period : periods ) {
                // With 2 documents and 3 periods this yields 6 results, all periods of the first
                // document before the next one; an empty collection yields an empty list.
                results.add( create( clientId, new BasicParam( document, range, interval, period, isFlat ), figuresManager, maxAge ) );
            }
        }
        return results;
    }


    @Override
    public Date getAccumulationBegin( FigureParam param ) {
        return null;
    }

}
