package com.cyteto.v20.sql.query.lang;

import com.cyteto.v20.sql.query.SimpleSql;
import com.cyteto.v20.sql.query.Sql;

/**
 * A column of a table in the FROM list. It is qualified with the table's alias; a table without
 * alias (as in a DELETE) leaves the column unqualified.
 */
public class Column extends Operand {


    private final Table table;
    private final String name;


    public Column( Table table, String name ) {
        this.table = table;
        this.name = name;
    }


    @Override
    public Sql toSql() {
        if ( table.getAlias() == null ) {
            return new SimpleSql( name );
        }
        return new SimpleSql( table.getAlias() + "." + name );
    }


    /**
     * The column as referenced from another table's condition: always qualified, by the alias or,
     * without one, by the table name.
     */
    public Operand forReference() {
        return new Operand() {
            @Override
            public Sql toSql() {
                String qualifier = table.getAlias() != null ? table.getAlias() : table.getName();
                return new SimpleSql( qualifier + "." + name );
            }
        };
    }


}
