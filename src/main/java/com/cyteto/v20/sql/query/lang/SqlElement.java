package com.cyteto.v20.sql.query.lang;

import com.cyteto.v20.sql.query.Sql;

/**
 * A part of a statement that renders itself as SQL.
 */
public interface SqlElement {


    Sql toSql();


}
