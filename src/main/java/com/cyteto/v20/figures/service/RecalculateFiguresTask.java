/*
 * Recalculates, on an executor thread, the figures listed in a template request for one document.
 * It borrows an Application for the document's client from the shared keyed pool, loads the
 * document through its link and times each figure calculation. Each timing goes to both the
 * template profiler and the total profiler. In finally it reports the task finished to both
 * requests, ends the transaction and returns the application to the pool.
 */
package com.cyteto.v20.figures.service;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BsmLogger;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FigureParam;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.Result;
import com.cyteto.v20.figures.base.BasicParam;
import com.cyteto.v20.figures.constants.FigureRange;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class RecalculateFiguresTask implements Runnable {

  private GenericKeyedObjectPool<String,Application> pool;
  private DocumentLink link;
  private FigureAgeDefinition maxAge;
  private RecalculationRequest templateRequest;
  private RecalculationTotalRequest totalRequest;
  private String client;

  public RecalculateFiguresTask(
    GenericKeyedObjectPool<String,Application> pool,
    String client,
    DocumentLink link,
    FigureAgeDefinition maxAge,
    RecalculationRequest templateRequest,
    RecalculationTotalRequest totalRequest ) {

    this.pool = pool;
    this.client = client;
    this.link = link;
    this.maxAge = maxAge;
    this.templateRequest = templateRequest;
    this.totalRequest = totalRequest;

  }

  @Override
  public void run() {

    Application application = null;

    // A task that starts after shutdown began still closes its bookkeeping on both requests,
    // passing 0 instead of the figure count, and never touches the pool.
    if ( Server.isShutDown() ) {

      templateRequest.finishTask( 0 );
      totalRequest.finishTask( 0 );

      return;

    }

    try {

      application = pool.borrowObject( client );
      application.startTransaction();

      FigureProfiler templateProfiler = templateRequest.getFigureProfiler();
      FigureProfiler totalProfiler = totalRequest.getFigureProfiler();

      Document document = application.load( link );

      FiguresManager figuresManager = application.getFiguresManager();

      // One TOTAL-range parameter object is built per document and reused for every figure field.
      FigureParam figureParam = new BasicParam(
        document, FigureRange.TOTAL, null, null, false );

      for ( String field : templateRequest.getFigures() ) {

        int index = document.getIndex( field );
        // The field's "Figure" property value becomes the profiler key, so profiling entries are
        // named by figure, not by field.
        Value figure = document.getProperty( field, "Figure" );

        long time = System.currentTimeMillis();
        Result result = document.getFigure( figuresManager, index, figureParam, maxAge, true );
        // Only calculations with a non-null result whose getCalculated() is true are timed into
        // the profilers; the duration covers only the getFigure call.
        if ( result != null && result.getCalculated() ) {

          long duration = System.currentTimeMillis() - time;

          templateProfiler.count( document.getType(), figure.stringValue(), duration );
          totalProfiler.count( document.getType(), figure.stringValue(), duration );

        }

      }

    } catch ( Exception ex ) {
      BsmLogger.log( "Error while recalculating figures for '" + link + "'", ex );
    } finally {
      // Runs only when borrowing succeeded; the task is then reported finished with the full
      // figure count, even if loading or a calculation threw.
      if ( application != null ) {
        try {
          int figureCount = templateRequest.getFigureCount();
          templateRequest.finishTask( figureCount );
          totalRequest.finishTask( figureCount );
          application.endTransaction();
          // Returned inside the same try block, so an exception from endTransaction keeps this
          // instance from going back to the pool.
          pool.returnObject( client, application );
        } catch ( Exception ex ) {
          BsmLogger.log( ex );
        }
      }
    }

  }

}
