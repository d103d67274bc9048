package com.cyteto.v20.sql.query.lang;

/**
 * One side of a comparison: a column or a literal value.
 */
public abstract class Operand implements SqlElement {
}
