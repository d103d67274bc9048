package com.cyteto.v20.sql.query.lang;

import com.cyteto.v20.sql.query.Sql;

/**
 * The ON condition that joins a table to a column of a table already in the FROM list.
 */
public class Join implements Exp {


    private final Column mainColumn;
    private final Column localColumn;


    public Join( Column mainColumn, Column localColumn ) {
        this.mainColumn = mainColumn;
        this.localColumn = localColumn;
    }


    @Override
    public Sql toSql() {
        return Compare.equal( localColumn, mainColumn ).toSql();
    }


}
