package com.cyteto.v20.figures;

import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.figures.constants.FigureRange;
import com.cyteto.v20.util.TimePeriod;

import java.util.Collection;
import java.util.Date;

/**
 * Defines a figure, which is globally unique by its figure id.
 */
public interface FigureFactory {

  /**
   * Calculates the result for the passed manager and document.
   */
  Result create( String clientId, FigureParam param, FiguresManager figuresManager, FigureAgeDefinition maxAge );


  /**
   * @return true, if the figure supports flat calculation
   */
  boolean supportsFlatFigure();

  /**
   * Key under which FiguresManager registers and caches this factory.
   */
  FigureId getFigureId();

  /**
   * Used by FiguresManager.initializeTotal, which stores the returned result in the persistent
   * cache.
   */
  Result createInitialTotal( DocumentId documentId, Document doc );

  /**
   * Calculate a collection of result objects.
   */
  Collection<Result> createBulk(String clientId, FigureRange range, TimeInterval interval,
      Collection<Document> calculateDocuments, Collection<TimePeriod> periods,
      FiguresManager figuresManager, FigureAgeDefinition maxAge, boolean isFlat);


  /**
   * Calculating the past figures step by step may be expensive. By figures where future input does
   * not have any impact on values in the past, a limitation of the figure calculation is possible. Thus,
   * dependent on the passed parameters, the accumulation (which is a special bulk calculation) can be
   * limited to the returned start date.
   */
  Date getAccumulationBegin( FigureParam param );
}
