package com.cyteto.v20.datastore;

/**
 * One token of a flattened query expression, in the order a textual condition is written.
 */
public class QueryExpressionToken {

	public final static int OPEN_BRACKET = 1;
	public final static int CLOSE_BRACKET = 2;
	public final static int NOT = 3;
	public final static int AND = 4;
	public final static int OR = 5;
	/**
	 * A single condition; queryExpression holds it.
	 */
	public final static int CONDITION = 6;

	public final int type;

	/**
	 * Only set for CONDITION tokens.
	 */
	public final QueryExpression queryExpression;


	public QueryExpressionToken( int type ) {
		this( type, null );
	}


	public QueryExpressionToken( int type, QueryExpression queryExpression ) {
		this.type = type;
		this.queryExpression = queryExpression;
	}

}
