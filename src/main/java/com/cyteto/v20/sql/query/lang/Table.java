package com.cyteto.v20.sql.query.lang;

/**
 * A table in the FROM list. Given a main join column, it is joined by the condition
 * localJoinColumn = mainJoinColumn; otherwise it is a plain, comma separated table.
 */
public class Table {


    private final String name;
    private final String alias;
    private final Join join;


    public Table( String name, String alias, Column mainJoinColumn, String localJoinColumn ) {
        this.name = name;
        this.alias = alias;
        this.join = mainJoinColumn != null && localJoinColumn != null
            ? new Join( mainJoinColumn, new Column( this, localJoinColumn ) )
            : null;
    }


    public String getName() {
        return name;
    }


    public String getAlias() {
        return alias;
    }


    public Join getJoin() {
        return join;
    }


}
