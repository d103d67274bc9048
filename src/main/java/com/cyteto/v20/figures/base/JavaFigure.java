package com.cyteto.v20.figures.base;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.Value;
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
 * Base of the figures written in Java and named "java:" plus the class name. A subclass needs a
 * public no-argument constructor and computes its value in create; the rest is answered here:
 * bulk results are computed one by one, the initial total is the TOTAL value, and flat figures
 * and accumulation limits are not supported.
 */
public abstract class JavaFigure implements FigureFactory {

    private FigureId figureId;


    void setFigureId( FigureId figureId ) {
        this.figureId = figureId;
    }


    @Override
    public FigureId getFigureId() {
        return figureId;
    }


    @Override
    public boolean supportsFlatFigure() {
        return false;
    }


    @Override
    public Result createInitialTotal( DocumentId documentId, Document document ) {

        FigureAgeDefinition age = new FigureAgeDefinition( 0.00 );
        FigureParam param = BasicParam.total( document, false );
        FiguresManager figuresManager = document.getApplication().getComponentOfType( FiguresManager.class );
        Result result = create( document.getClientId(), param, figuresManager, age );

        Value value = null;
        if ( result != null && result.getValue() != null ) {
            value = result.getValue().getValue();
        }
        return new InitialTotalResult( figureId, documentId, value );
    }


    @Override
    public Collection<Result> createBulk( String clientId, FigureRange range, TimeInterval interval,
            Collection<Document> documents, Collection<TimePeriod> timePeriods,
            FiguresManager figuresManager, FigureAgeDefinition maxAge, boolean isFlat ) {

        Collection<Result> results = new ArrayList<>();
        for ( Document document : documents ) {
            for ( TimePeriod timePeriod : timePeriods ) {
                FigureParam param = new BasicParam( document, range, interval, timePeriod, isFlat );
                results.add( create( clientId, param, figuresManager, maxAge ) );
            }
        }
        return results;
    }


    @Override
    public Date getAccumulationBegin( FigureParam param ) {
        return null;
    }

}
