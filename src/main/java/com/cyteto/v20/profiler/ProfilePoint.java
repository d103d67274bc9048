package com.cyteto.v20.profiler;

/**
 * The places in the code that report to the live profiler of a session.
 */
public enum ProfilePoint {

	/** A query of an SQL datastore, from start to its last result. */
	SQL_QUERY,
	/** Executing the SQL statement of a query. */
	SQL_QUERY_EXECUTE,
	/** Reading the results of a query. */
	SQL_QUERY_ITERATE,
	/** Loading one document from an SQL datastore. */
	SQL_LOAD,
	/** Loading the collection values of documents from an SQL datastore. */
	SQL_LOAD_COLLECTIONS,
	/** Loading a document fully. */
	LOAD_FULLY,
	/** Generating a report. */
	REPORT_GENERATE,
	/** Preparing the data of a report. */
	REPORT_GENERATE_PREPARE,
	/** Printing a report. */
	REPORT_PRINT

}
