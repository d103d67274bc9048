package com.cyteto.v20.chart;

import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;

import java.util.Map;

/**
 * One condition of a Filter on the documents of one type.
 */
public abstract class FilterElement {

  /**
   * Returns the element bound to the user's chart parameters, the input documents by type and the
   * template of the filtered type.
   */
  public abstract FilterElement createFilter( Document userData,
                                              Map<String,CollectionDocument> unfiltered,
                                              DocumentTemplate template );

  /**
   * True when the document passes this condition.
   */
  public abstract boolean compare( Document document );

  /**
   * True when this element does not restrict anything.
   */
  public abstract boolean isEmptyFilter();

  /**
   * The condition as query expression, or null when it cannot be queried.
   */
  public abstract QueryExpression getQueryExpression();

}
