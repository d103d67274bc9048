package com.cyteto.v20.datastore.filter;

import com.cyteto.v20.application.Application;

import java.util.List;

/**
 * The filter inputs offered for one document type.
 */
public interface FilterDefinition {

  /**
   * The inputs, grouped by link field: the own fields first, then the linked filters of each
   * link field in turn.
   */
  List<FilterComponent> getComponents();

  /**
   * A new execution of this filter, with no input set yet.
   */
  FilterExecution createExecution( Application application );

}
