package com.cyteto.v20.datastore;

import com.cyteto.v20.document.DataItem;

/**
 * Decides whether one condition of a query expression holds for an item. The query supplies it,
 * so it can redirect a condition to documents linked to the item.
 */
public interface QueryExpressionEvaluator {

	public boolean evaluate( DataItem item, QueryExpression expression, EvaluationContext evaluationContext );

}
