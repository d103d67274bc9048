/*
 * Builds a DELETE statement from a list of tables and an optional WHERE expression, and renders it
 * with toSql. Tables reach the list through addFrom, usually when ExpressionContext registers a
 * table for setStandardTable or for an expression. Tables without a join are separated by commas,
 * and joined tables become LEFT OUTER JOIN ... ON clauses. The FROM and WHERE builders are
 * protected, so subclasses can reuse them.
 */
package com.cyteto.v20.sql.query.lang;

import com.cyteto.v20.J;
import com.cyteto.v20.sql.query.ExpressionContext;
import com.cyteto.v20.sql.query.SimpleSql;
import com.cyteto.v20.sql.query.Sql;

import java.util.ArrayList;
import java.util.List;

public class Delete implements SqlElement {


	private List<Table> from = new ArrayList<>();
	private Table standardTable;
	private Exp whereExpression;


	public Delete() {
	}


	public void setStandardTable( ExpressionContext context, String standardTableName ) {
		// The table enters the FROM list only when the context calls back into addFrom; if the
		// context already knows this name, nothing is added again.
		standardTable = context.getTable( standardTableName, null, null, this  );
	}


	public void addFrom( Table table ) {
		from.add( table );
	}


	public Table getStandardTable() {
		return standardTable;
	}


	public void setWhere( Exp whereExpression ) {
		this.whereExpression = whereExpression;
	}


	public Exp getWhere() {
		return whereExpression;
	}


	@Override
	public Sql toSql() {
		Sql sql = Sql.DELETE;
		sql = addFromClause( sql );
		sql = addWhereClause( sql );
		return sql;
	}


	protected Sql addFromClause( Sql sql ) {
		if ( J.notEmpty( from ) ) {
			sql = sql.append( Sql.FROM );
			Sql sep = null;
			for (Table table  : from ) {
				Join join = table.getJoin();
				if ( join == null ) {
					// The comma precedes every unjoined table except the first; e.g. A, then B
					// joined, then C renders as FROM A LEFT OUTER JOIN B ON ... , C.
					if ( sep != null ) {
						sql = sql.append( sep );
					}
					sep = Sql.COMMA;
					sql = addNameAndAlias( sql, table );
				} else {
					sql = sql.append( Sql.LEFT_OUTER_JOIN );
					sql = addNameAndAlias( sql, table );
					sql = sql.append( Sql.ON );
					sql = sql.append( join.toSql() );
				}
			}
		}
		return sql;
	}


	protected Sql addWhereClause( Sql sql ) {
		// With no WHERE expression the statement deletes every row of the FROM tables.
		if ( whereExpression != null ) {
			sql = sql.append( Sql.WHERE );
			sql = sql.append( whereExpression.toSql() );
		}
		return sql;
	}


	private Sql addNameAndAlias(Sql sql, Table table) {
		sql = sql.append( new SimpleSql( table.getName() ) );
		if ( table.getAlias() != null ) {
			sql = sql.append( Sql.AS );
			sql = sql.append( new SimpleSql( table.getAlias() ) );
		}
		return sql;
	}


	@Override
	public String toString() {
		return toSql().getCode();
	}


	private boolean distinct = false;


	public boolean getDistinct() {
		return distinct;
	}


	public void setDistinct( boolean distinct ) {
		this.distinct = distinct;
	}


	/**
	 * Always true here, which makes ExpressionContext register this statement's tables without
	 * aliases.
	 */
	public boolean isDelete() {
		return true;
	}


}
