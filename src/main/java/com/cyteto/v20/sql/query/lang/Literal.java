package com.cyteto.v20.sql.query.lang;

import com.cyteto.v20.sql.query.SimpleSql;
import com.cyteto.v20.sql.query.Sql;

import java.util.Collections;

/**
 * A value in a statement. It is rendered as a '?' parameter; only null is written as the keyword
 * NULL, so Compare can turn "=" into IS.
 */
public class Literal extends Operand {


    private final Object value;


    public Literal( Object value ) {
        this.value = value;
    }


    public boolean isNull() {
        return value == null;
    }


    @Override
    public Sql toSql() {
        if ( value == null ) {
            return new SimpleSql( "NULL" );
        }
        return new Sql( "?", Collections.singletonList( value ) );
    }


}
