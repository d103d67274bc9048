package com.cyteto.v20.sql;

/**
 * Storage engines MySQL tables can be created with; offered as the MysqlEngine setting of a
 * datastore.
 */
public enum MysqlEngine {

	InnoDB,

	MyISAM

}
