/*
 * Identifies a figure that is defined by an expression and supplies the factory that evaluates it.
 * The factory parses the expression again on each create and evaluates it against the parameter's
 * document. When the document has an application, its application values are passed to the
 * evaluation. Single, bulk and initial total results all go through create, so they share its
 * error handling: a failure gives an Error result instead of an exception. doCache returns false,
 * so these results are kept out of the figure cache.
 */
package com.cyteto.v20.figures.base;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.EvaluationContext;
import com.cyteto.v20.document.Expression;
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
 * A figure given as an expression over the fields (and figures) of the document ("expression:"
 * names). It brings its own factory; its results are not cached, since they follow the fields.
 */
public class ExpressionFigureId extends FigureId {

    private static final long serialVersionUID = 1L;

    private final String expression;


    public ExpressionFigureId( String expression ) {
        // The id text is the expression with the prefix that FigureUtils.isExpression tests; two
        // ids with the same expression are equal.
        super( "expression:" + expression );
        this.expression = expression;
    }


    @Override
    public boolean doCache() {
        return false;
    }


    public FigureFactory createFactory() {
        return new ExpressionFactory();
    }


    /**
     * Evaluates the expression for the document of the parameter. A failing parse or evaluation
     * is logged and gives an Error result.
     */
    private class ExpressionFactory implements FigureFactory {

        @Override
        public Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge ) {

            // The success and the error result both carry this id, which pairs the figure with the
            // parameter's id.
            SimpleResultId resultId = new SimpleResultId( ExpressionFigureId.this, param.getId() );
            Document document = param.getDocument();
            // May be null; the check below then passes null as the application values.
            Application application = document.getApplication();

            try {
                // The expression is parsed on every call; no parsed form is kept between calls.
                DatedValue value = Expression.parse( expression ).eval(
                    new EvaluationContext( application, clientId ), param, false, maxAge,
                    application == null ? null : application.getApplicationValues() );
                return new BasicResult( resultId, value );
            }
            catch ( Exception ex ) {
                BsmLogger.logger.error( "Error evaluating figure expression '" + expression + "'", ex );
                // The exception is not rethrown, so the bulk loop keeps going after a document
                // that fails.
                return new BasicResult( resultId, null, ResultType.Error );
            }
        }


        @Override
        public boolean supportsFlatFigure() {
            return true;
        }


        @Override
        public FigureId getFigureId() {
            return ExpressionFigureId.this;
        }


        @Override
        public Result createInitialTotal( DocumentId documentId, Document document ) {
            FigureAgeDefinition age = new FigureAgeDefinition( 0.00 );
            // A null figures manager is fine here, since create never uses it; only maxAge is
            // passed on to the evaluation.
            Result result = create( document.getClientId(), BasicParam.total( document, false ), null, age );
            // If the result has no dated value, the initial total is null. Otherwise the plain
            // Value is taken out, and InitialTotalResult gives it the current date.
            return new InitialTotalResult( ExpressionFigureId.this, documentId,
                result.getValue() == null ? null : result.getValue().getValue() );
        }


        @Override
        public Collection<Result> createBulk( String clientId, FigureRange range, TimeInterval interval,
                Collection<Document> documents, Collection<TimePeriod> periods,
                FiguresManager figuresManager, FigureAgeDefinition maxAge, boolean isFlat ) {
            // Makes one result per document and period pair, with documents in the outer loop: 2
            // documents and 3 periods give 6 results, each evaluated on its own. No documents or
            // no periods give an empty collection.
            Collection<Result> results = new ArrayList<>();
            for ( Document document : documents ) {
                for ( TimePeriod period : periods ) {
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

}
