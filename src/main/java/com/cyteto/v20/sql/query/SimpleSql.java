package com.cyteto.v20.sql.query;

import java.util.Collections;

/**
 * SQL code without parameters: keywords, operators, table and column names.
 */
public class SimpleSql extends Sql {


    public SimpleSql( String code ) {
        super( code, Collections.emptyList() );
    }


}
