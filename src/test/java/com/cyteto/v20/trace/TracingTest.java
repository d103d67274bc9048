/*
 * Records one nested trace with fixed times: session, transaction, computation, datastore and SQL.
 * The format line of each record is written to a file, which TracingUtils.importTraceFileToH2
 * loads into an in-memory H2 database. Each table should then hold exactly one row. The durations
 * are SQL 1080 - 1030 = 50, datastore 1100 - 1020 = 80, computation 1200 - 1010 = 190, transaction
 * 1300 - 1000 = 300 and session 2000 - 1000 = 1000.
 */
package com.cyteto.v20.trace;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A trace of a session: each finished record adds its time to the records above it, is written
 * as a line of the trace file, and the analysis imports the file into H2 tables.
 */
public class TracingTest
{

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void traceFileIsImportedWithSummedTimes() throws Exception
    {
        SessionTrace session = Tracing.startSession( "Main", 7, 1000 );
        TransactionTrace transaction = Tracing.startTransaction( session, "OPEN", "Order\t1", 1000 );
        ComputationTrace computation = Tracing.startComputation( transaction, "compute", null, 1010 );
        DatastoreTrace datastore = Tracing.startDatastore( computation, "load", "Order", 1020 );
        SqlTrace sql = Tracing.startSql( datastore, "query", "SELECT 'x'\r\nFROM t\\", 1030 );
        Tracing.endSql( sql, 1080 );
        Tracing.endDatastore( datastore, 1100 );
        Tracing.endComputation( computation, 1200 );
        // Ending the computation clears it from its transaction.
        Assert.assertNull( transaction.currentComputation );
        Tracing.endTransaction( transaction, 1300 );
        Tracing.endSession( session, 2000 );

        // Lines in the order the records end; lines of no known kind are skipped.
        File file = folder.newFile( "trace.bsmtrace" );
        // The extra lines "SQL\t1\t2" and "NOISE" must not add rows: each table still holds
        // exactly one row.
        Files.write( file.toPath(), Arrays.asList( sql.format(), "SQL\t1\t2", datastore.format(), "NOISE",
                computation.format(), transaction.format(), session.format() ), Charset.defaultCharset() );

        // The unnamed in-memory H2 database belongs to this connection alone and is dropped when
        // it closes.
        try ( Connection connection = DriverManager.getConnection( "jdbc:h2:mem:" ) ) {
            TracingUtils.importTraceFileToH2( file, connection );

            assertRow( connection, "SELECT Duration, TransactionTime, TransactionCount, SqlTime, SqlCount, ClientId, UserId FROM Session",
                    "1000", "300", "1", "50", "1", "Main", "7" );
            // The transaction's detail keeps its tab. Its 300 ms include the 190 of the
            // computation, the 80 of the datastore and one SQL record.
            assertRow( connection, "SELECT SessionId, Duration, ComputationTime, DatastoreTime, DatastoreCount, SqlCount, DetailInfo FROM Transaction",
                    "" + session.id, "300", "190", "80", "1", "1", "Order\t1" );
            assertRow( connection, "SELECT TransactionId, DatastoreTime, SqlTime, DetailInfo FROM Computation",
                    "" + transaction.id, "80", "50", "" );
            assertRow( connection, "SELECT ComputationId, Duration, SqlTime FROM Datastore", "" + computation.id, "80", "50" );
            // After the round trip, the single quotes have become double quotes and the line feed
            // a space, while the carriage return and the trailing backslash stay.
            assertRow( connection, "SELECT DatastoreId, Duration, DetailInfo FROM Sql",
                    "" + datastore.id, "50", "SELECT \"x\"\r FROM t\\" );
        }
    }

    /**
     * The query must return exactly one row, and its first columns are compared as strings with
     * the expected values.
     */
    private static void assertRow( Connection connection, String query, String... expected ) throws Exception
    {
        try ( ResultSet result = connection.createStatement().executeQuery( query ) ) {
            Assert.assertTrue( query, result.next() );
            for ( int i = 0; i < expected.length; i++ ) {
                Assert.assertEquals( query, expected[ i ], result.getString( i + 1 ) );
            }
            Assert.assertFalse( query, result.next() );
        }
    }
}
