/*
 * A server component that returns figure results. It finds or lazily creates the factory for a
 * figure id, asks MemoryFigureCache for a stored result, and judges that result's freshness from
 * the age definition, the configured view and report limits, and the current transaction's age. If
 * the result is too old, it recomputes through the factory or accumulates over earlier periods,
 * then stores the result. getAccumulationResult and getBulk both call back into getFigure. reload
 * resets the counters, the cache and the configured limits.
 */
package com.cyteto.v20.figures;

import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.J;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.controlling.drill.FigureRequest;
import com.cyteto.v20.datastore.Transaction;
import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.base.SimpleDatedValue;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.base.BasicResult;
import com.cyteto.v20.figures.base.BshFigureId;
import com.cyteto.v20.figures.base.ExpressionFigureId;
import com.cyteto.v20.figures.base.JavaFigureId;
import com.cyteto.v20.figures.base.NullFactory;
import com.cyteto.v20.figures.base.ResultType;
import com.cyteto.v20.figures.base.SimpleResultId;
import com.cyteto.v20.figures.cache.MemoryFigureCache;
import com.cyteto.v20.figures.constants.FigureAgeMode;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.figures.exceptions.InvalidIdException;
import com.cyteto.v20.trace.ComputationTrace;
import com.cyteto.v20.trace.Tracing;
import com.cyteto.v20.trace.TransactionTrace;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.thread.ReportProfiler;
import com.cyteto.v20.util.thread.ThreadInfo;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FiguresManager implements ServerComponent {

    private FigureIdManager idManager;
    /**
     * Registered factories and lazily created ones for implicit ids share this map.
     */
    private Map<FigureId, FigureFactory> factories =
            Collections.synchronizedMap( new HashMap<>() );
    private MemoryFigureCache cache;
    private FiguresConfig config;

    private double maxAgeInViews;
    private double maxAgeInReports;

    private int hits;
    private int tooOld;

    /**
     * Null means the system property has not been read yet; reload sets it back to null so it is
     * read again.
     */
    private Boolean persistOnlyTotals;


    public FiguresManager(
        FigureIdManager idManager,
        MemoryFigureCache cache,
        FiguresConfig config
    ) {

        this.idManager = idManager;
        this.cache = cache;
        this.config = config;
        // reload clears the counters and the cache and loads the view and report age limits from
        // config.
        reload();
    }


    @Override
    public void reload() {

        clear();
        cache.clear();

        maxAgeInViews = config.getMaxAgeInViews();
        maxAgeInReports = config.getMaxAgeInReports();

        persistOnlyTotals = null; // lazily initialized
    }


    public Result getFigure(
        String clientId,
        FigureId figureId,
        FigureParam param,
        FigureAgeDefinition maxAge,
        boolean recalculateOutdated
    ) {

        // The caller's definition stays unchanged because only the copy gets the new flag.
        maxAge = maxAge.copy();
        maxAge.setRecalculateOutdated( recalculateOutdated );
        return getFigure( clientId, figureId, param, maxAge );
    }


    public Result getFigure(
            String clientId,
            FigureId figureId,
            FigureParam param,
            FigureAgeDefinition maxAge
    ) {

        // Every request is counted, including nested ones made by accumulation and by factories
        // that call back into this manager.
        hits++;

        // Both profilers are ended in the outer finally, on every return and on exceptions.
        ReportProfiler.startFigure( figureId, param );
        ThreadInfo.startFigure( figureId, param );

        try {

            long now = System.currentTimeMillis();

            FigureFactory factory = getFactory( figureId );

            // Check param flat and figure flat
            if ( param.isFlat() && factory != null && !factory.supportsFlatFigure() ) {

                // This changes the caller's param before the result id is built from it.
                param.setFlat( false );
            }

            ResultId resultId = new SimpleResultId( figureId, param.getId() );
            CacheReply reply = null;

            // Memory caching needs both the figure id and the age definition to allow it.
            boolean doCache =
                figureId.doCache()
                && maxAge.doCache();


            // Persistent caching depends only on the definition, but the next check turns it off
            // for non-total ranges when persistOnlyTotals is true, which is the default.
            boolean usePersistentCache = maxAge.doCache();

            if ( param.getRange() != FigureRange.TOTAL &&
                    persistOnlyTotals() ) {

                // cache only totals in DB, other values only in memory
                usePersistentCache = false;
            }


            // try to get cached version
            if ( doCache ) {

                reply = cache.fetch( clientId, resultId, usePersistentCache );
            }

            // if reply is present, check if we already have an uptodate result
            double age = 0;
            boolean wasCachedPersistent = false;
            if ( reply != null ) {

                age = reply.getResult().getAge( now );
                // This flag is passed on to store when the value is recomputed.
                wasCachedPersistent = reply.fromPersistent();
            }

            // For example, with VIEW_DISPLAY mode, a view limit of 2 hours, no fixed limit and a
            // transaction 0.1 hours old, the limit is max(min(2, MAX), 0.1) = 2, so a cached
            // result 1.5 hours old is returned.
            if ( reply != null &&
                    age <= getMaxAgeInHours( maxAge, param.getDocument().getApplication().currentTransaction(), now ) ) {

                // yes, we do
                return reply.getResult();
            }

            // no, recalculate value

            if ( reply != null )
                tooOld++;

            // recalculateEmpty counts only when the cache had nothing at all.
            boolean recalcualteEmpty = reply == null && maxAge.recalculateEmpty();

            // The value is recomputed when outdated values may be recalculated, when caching is
            // off, or when the cache was empty and recalculateEmpty is set; otherwise an outdated
            // result is returned below.
            if ( maxAge.recalculateOutdated() || !doCache || recalcualteEmpty ) {

                if ( factory == null ) {

                    // Unknown ids use NullFactory, so create, enter and leave are never given a
                    // null factory.
                    factory = NullFactory.NULL_FACTORY;
                }

                // measure runtime of figure computation
                Document doc = param.getDocument();

                long time = System.currentTimeMillis();
                TransactionTrace transactionTrace = doc.getApplication().currentTransaction().transactionTrace;
                ComputationTrace computationTrace = null;
                if ( transactionTrace != null ) {

                    // Spaces in the action name become underscores.
                    String action = ( figureId + "_" + param ).replace( ' ', '_' );
                    String detail = doc.toString();

                    computationTrace = Tracing.startComputation( transactionTrace, action, detail, time );
                }


                Result result = null;
                FigureExplainer explain = null;
                try {

                    // Accumulated requests skip the explainer here, because each period's nested
                    // getFigure call does its own explaining.
                    if ( param.isAccumulated() ) {

                        result = this.getAccumulationResult( factory, param, clientId, maxAge );

                    } else {

                        explain = param.getDocument().getApplication().currentTransaction().getFigureExplainer();
                        explain.enter( factory, param );

                        result = factory.create( clientId, param, this, maxAge );
                    }

                    result.setCalculated( true );

                } finally {

                    if ( computationTrace != null ) {

                        time = System.currentTimeMillis();
                        Tracing.endComputation( computationTrace, time );
                    }

                    if ( explain != null ) {

                        explain.leave( factory, param, result );
                    }
                }


                if ( doCache ) {

                    cache.store( clientId, result, wasCachedPersistent, usePersistentCache );
                }

                return result;
            }

            // With no cached reply this is a valueless Outdated result; otherwise the stale cached
            // result is returned marked outdated. getBulk checks both forms.
            Result result = new BasicResult( resultId, null, ResultType.Outdated );
            if ( reply != null ) {

                result = reply.getResult();
                result.setOutdated( true );
            }

            return result;

        } finally {

            ThreadInfo.endFigure();
            ReportProfiler.endFigure( figureId, param );
        }
    }


    /**
     * Adds up per-period results, walking backwards from the param's own date range until the
     * periods fall before the accumulation start. A period that ends on or before reportBegin is
     * widened back to that start and computed in one step, which ends the walk. If the
     * accumulation begin or the report begin is missing, or no period is computed, an Error result
     * is returned.
     */
    private Result getAccumulationResult(
        FigureFactory factory,
        FigureParam param,
        String clientId,
        FigureAgeDefinition maxAge
    ) {

        Result result = null;

        FigureId figureId = factory.getFigureId();

        ResultId resultId = new SimpleResultId( figureId, param.getId() );

        Date limit = param.getAccumulationBegin();
        Date reportBegin = param.getReportBegin();

        if ( limit != null && reportBegin != null ) {

            // Only a start earlier than the report begin is handed to the factory, which may
            // replace it with its own start.
            if ( limit.compareTo( reportBegin ) < 0 ) {

                // we may limit the figures to our knowledge, which is available only
                // if the given limit allows this
                Date figureLimit = factory.getAccumulationBegin( param );
                if ( figureLimit != null ) {

                    limit = figureLimit;
                }
            }

            // The start is never after reportBegin.
            if ( limit.compareTo( reportBegin ) > 0 ) {

                limit = reportBegin;
            }

            TimeInterval interval = param.getInterval();
            Document document = param.getDocument();
            boolean isFlat = param.isFlat();
            Date date1 = param.getDate1();
            Date date2 = param.getDate2();

            // For example, with monthly intervals, reportBegin Feb 1 and start Nov 1, the March,
            // then February, then January periods are computed; January ends before Feb 1, so it
            // is widened to Nov 1 to Jan 31. If previous then returns October, its end falls
            // before Nov 1 and the loop stops.
            while ( limit.compareTo( date2 ) <= 0 ) {

                if ( date2.compareTo( reportBegin ) <= 0 ) {

                    // up to the report begin, the whole range from the limit is calculated at once
                    date1 = limit;
                }

                FigureParam rangeParam = BasicParam.period( document, date1, date2, isFlat );

                Result rangeResult = getFigure( clientId, figureId, rangeParam, maxAge );
                if ( result == null ) {

                    // The first period's value is wrapped in a new dated value, and later periods
                    // are merged into it through Result.add.
                    DatedValue accumulatedValue = new SimpleDatedValue( rangeResult.getValue() );
                    result = new BasicResult( resultId, accumulatedValue );

                } else {

                    result.add( rangeResult );
                }


                TimePeriod previous = BasicParam.previous( date1, interval );
                date1 = previous.getStart().getTime();
                date2 = previous.getEnd().getTime();
            }
        }

        if ( result == null ) {

            result = new BasicResult( resultId, null, ResultType.Error );
        }

        return result;
    }


    private boolean persistOnlyTotals() {

        if ( persistOnlyTotals == null ) {

            // The property is read at most once per reload; it defaults to "true".
            String s = System.getProperty( "bsm.figures.persistOnlyTotals", "true" );
            persistOnlyTotals = Value.toBoolean( s );
        }

        return persistOnlyTotals;
    }


    private FigureFactory getFactory( FigureId figureId ) {

        // Registered factories come first; otherwise the three implicit id kinds build their own
        // factory, which is then kept in the map. Any other id yields null.
        FigureFactory result = factories.get( figureId );
        if ( result == null ) {

            // implicit figure id?
            if ( figureId instanceof ExpressionFigureId ) {

                result = ( (ExpressionFigureId) figureId ).createFactory();

            } else if ( figureId instanceof BshFigureId ) {

                result = ( (BshFigureId) figureId ).createFactory();

            } else if ( figureId instanceof JavaFigureId ) {

                result = ( (JavaFigureId) figureId ).createFactory();
            }

            if ( result != null ) {

                factories.put( figureId, result );
            }
        }

        return result;
    }


    public boolean isUptodate( Result result, FigureAgeDefinition maxAge, Transaction currentTransaction, long now ) {

        // This applies the same freshness rule as getFigure.
        double maxAgeInHours = getMaxAgeInHours( maxAge, currentTransaction, now );
        double age = result.getAge( now );

        return age <= maxAgeInHours;
    }


    /**
     * The mode gives a cap: the view limit, the report limit, 0 for CURRENT, or no limit
     * otherwise. The result is the smaller of that cap and the definition's own limit, raised to
     * at least the transaction age. For example, in CURRENT mode with a transaction 0.25 hours
     * old, max(min(0, x), 0.25) = 0.25, so results computed within the transaction still count as
     * fresh.
     */
    private double getMaxAgeInHours( FigureAgeDefinition maxAge, Transaction currentTransaction, long now ) {

        double maxAgeFromMode = Double.MAX_VALUE; // calculation
        if ( maxAge.getAgeMode() == FigureAgeMode.VIEW_DISPLAY ) {

            maxAgeFromMode = this.maxAgeInViews;

        } else if ( maxAge.getAgeMode() == FigureAgeMode.REPORT_DISPLAY ) {

            maxAgeFromMode = this.maxAgeInReports;

        } else if ( maxAge.getAgeMode() == FigureAgeMode.CURRENT ) {

            maxAgeFromMode = 0;
        }

        double maxAgeInHours = Math.min( maxAgeFromMode, maxAge.getMaxAge( now ) );

        double transactionAge = DateUtils.getHours( now - currentTransaction.getTimestamp() );

        // we must return at least the transaction age
        maxAgeInHours = Math.max( maxAgeInHours, transactionAge );

        return maxAgeInHours;
    }


    public FigureIdManager getIdManager() {

        return idManager;
    }


    public FigureId getId( String idName ) throws InvalidIdException {

        return idManager.getId( idName );
    }


    public void register( FigureFactory factory ) {

        // A factory with the same id replaces the earlier one.
        factories.put( factory.getFigureId(), factory );

        // Register FigureRequest in server collection
        ServerCollectionManager collectionManager = Server.getServerCollectionManager();

        // The "FigureRequests" collection is created on the first registration.
        if ( !collectionManager.has( null, "FigureRequests") )
            new SimpleServerCollection( collectionManager, "FigureRequests" );

        collectionManager.addEntryToCollection( null, "FigureRequests",
            new Value( new FigureRequest( factory.getFigureId() ).format() ) );
    }


    public void clear() {

        // Only the counters are reset here; reload also clears the cache.
        hits = 0;
        tooOld = 0;
    }


    public void usage( PrintWriter log ) {

        StringList result = new StringList( "\n" );
        result.add( "Singleton figures manager" );
        result.add( "Hits              " + hits );
        result.add( "TooOld            " + tooOld );
        log.println( result.toString() );
    }


    public void initializeTotal( String clientId, Document document, FigureId figureId ) {

        // This reads the map directly, so implicit ids that have no registered factory are
        // skipped.
        FigureFactory factory = factories.get( figureId );
        if ( factory != null ) {

            DocumentId documentId = new DocumentId( new DocumentLink( document ) );
            Result result = factory.createInitialTotal( documentId, document );
            // The initial total is always stored persistently, whatever persistOnlyTotals says.
            cache.store( clientId, result, false, true );
        }
    }


    public FiguresConfig getConfig() {

        return config;
    }


    public boolean isRegistered( FigureId figureId ) {

      return factories.containsKey( figureId );
    }


    public static FiguresManager getInstance() {

        return Server.getServer().getComponentOfType( FiguresManager.class );
    }


    /**
     * For each figure key, getFigure is called with recalculateOutdated false. It returns outdated
     * markers instead of recomputing, except when caching is off or recalculateEmpty applies.
     * Documents with any outdated period are then computed together in a single createBulk call
     * over all periods.
     */
    public void getBulk( String clientId, Collection<BulkKey> figures, Collection<TimePeriod> timePeriods, Collection<Document> documents, FigureAgeDefinition maxAge ) {

        for ( BulkKey figure : figures ) {

            FigureId figureId = figure.getFigureId();
            FigureRange range = figure.getRange();

            TimeInterval interval = figure.getInterval();

            FigureFactory factory = getFactory( figureId );

            boolean isFlat = figure.isFlat();

            Collection<Document> calculateDocuments = new ArrayList<>();

            for ( Document document : documents ) {

                for ( TimePeriod timePeriod : timePeriods ) {

                    FigureParam param = new BasicParam( document, range, interval, timePeriod, isFlat );
                    Result result = getFigure( clientId, figureId, param, maxAge, false );

                    if ( result.getType() == ResultType.Outdated || result.getOutdated() ) {

                        // immediately calculation recommended
                        calculateDocuments.add( document );
                        // The first outdated period is enough to queue the document, so its
                        // remaining periods are skipped.
                        break;
                    }
                }
            }

            if ( !calculateDocuments.isEmpty() ) {

                Collection<Result> results = factory.createBulk( clientId, range, interval, calculateDocuments, timePeriods, this, maxAge, isFlat );
                for ( Result result : J.iterable( results ) ) {

                    // Bulk results are cached in memory only.
                    cache.store( clientId, result, false, false );
                }
            }
        }
    }
}
