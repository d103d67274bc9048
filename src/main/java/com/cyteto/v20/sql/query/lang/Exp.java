package com.cyteto.v20.sql.query.lang;

/**
 * A boolean expression, as used in WHERE and ON clauses.
 */
public interface Exp extends SqlElement {
}
