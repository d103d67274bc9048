/*
 * Runs a SQL script read line by line: runScript gathers lines into statements and hands each
 * finished one to execute, which prints query rows through printResult or, interactively, the
 * update count, while runScript tallies statements and errors. The connection's auto commit flag
 * is set for the run and restored in the finally block, even when the script stops or throws.
 */
package com.cyteto.v20.sql.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs the SQL statements of a script over one connection. Statements end with a line holding the
 * delimiter written by SqlDump; in interactive mode a line ending with ';' ends a statement too.
 * Query results are printed as tab separated rows.
 */
public class ScriptRunner {


    /**
     * Matched against the trimmed line, so it must stand alone on its line.
     */
    public static final String DELIMITER = "######STATEMENT_END######";


    private Connection connection;
    private boolean autoCommit;
    private boolean continueOnError;
    private boolean interactive;
    private PrintWriter out;
    private PrintWriter err;
    private PrintWriter progress;
    private int showProgressEveryStatements = 0;


    public ScriptRunner( Connection connection, boolean autoCommit, boolean continueOnError, boolean interactive,
                         PrintWriter out, PrintWriter err, PrintWriter progress ) {
        this.connection = connection;
        this.autoCommit = autoCommit;
        this.continueOnError = continueOnError;
        this.interactive = interactive;
        this.out = out;
        this.err = err;
        this.progress = progress;
    }


    /**
     * 0 shows no progress.
     */
    public void setShowProgressEveryStatements( int showProgressEveryStatements ) {
        this.showProgressEveryStatements = showProgressEveryStatements;
    }


    /**
     * Without auto commit, the work is committed at the end of the script, and rolled back when a
     * statement fails and the script stops.
     */
    public void runScript( BufferedReader reader ) throws IOException, SQLException {

        boolean oldAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit( autoCommit );
        int count = 0;
        int errors = 0;
        try {
            StringBuilder statement = new StringBuilder();
            prompt( statement );
            String line;
            while ( ( line = reader.readLine() ) != null ) {
                String trimmed = line.trim();
                boolean end = false;
                if ( trimmed.equals( DELIMITER ) ) {
                    end = true;
                } else if ( interactive && trimmed.endsWith( ";" ) ) {
                    // Only the text before the last ';' is kept, so "SELECT 1;  " adds "SELECT 1"
                    // to the statement.
                    statement.append( line, 0, line.lastIndexOf( ';' ) ).append( '\n' );
                    end = true;
                } else if ( statement.length() > 0 || ! trimmed.isEmpty() ) {
                    statement.append( line ).append( '\n' );
                }
                // A delimiter with nothing gathered, such as two delimiter lines in a row,
                // executes nothing.
                if ( end && statement.toString().trim().length() > 0 ) {
                    if ( ! execute( statement.toString().trim() ) ) {
                        errors++;
                        if ( ! continueOnError ) {
                            // The error was already printed by execute; here the open transaction
                            // is undone and the summary line on out is not printed.
                            if ( ! autoCommit ) {
                                connection.rollback();
                            }
                            err.println( "Script stopped after " + count + " statements." );
                            return;
                        }
                    }
                    // Failed statements are counted too when the script goes on, so 3 statements
                    // with one failure report "3 statements executed, 1 errors."
                    count++;
                    statement.setLength( 0 );
                    // With an interval of 100 the progress line appears after statements 100, 200
                    // and so on.
                    if ( showProgressEveryStatements > 0 && count % showProgressEveryStatements == 0 ) {
                        progress.println( count + " statements executed." );
                    }
                }
                prompt( statement );
            }
            // A statement left without a delimiter at the end of input still runs; its failure is
            // only counted, and the commit below still happens.
            if ( statement.toString().trim().length() > 0 ) {
                if ( ! execute( statement.toString().trim() ) ) {
                    errors++;
                }
                count++;
            }
            if ( ! autoCommit ) {
                connection.commit();
            }
            out.println( count + " statements executed, " + errors + " errors." );
        } finally {
            connection.setAutoCommit( oldAutoCommit );
        }

    }


    private void prompt( StringBuilder statement ) {
        if ( interactive ) {
            // "sql> " marks a new statement and the indented arrow a continuation line; flush is
            // needed because print ends no line.
            out.print( statement.length() == 0 ? "sql> " : "  -> " );
            out.flush();
        }
    }


    /**
     * Returns false if the statement failed; the error is printed.
     */
    private boolean execute( String sql ) {
        try ( Statement statement = connection.createStatement() ) {
            // execute returns true when the first result is a result set; only that first result
            // is printed or counted.
            if ( statement.execute( sql ) ) {
                try ( ResultSet resultSet = statement.getResultSet() ) {
                    printResult( resultSet );
                }
            } else if ( interactive ) {
                out.println( statement.getUpdateCount() + " rows affected." );
            }
            return true;
        } catch ( SQLException ex ) {
            err.println( "Error executing: " + sql );
            err.println( ex.getMessage() );
            return false;
        }
    }


    private void printResult( ResultSet resultSet ) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        int columns = metaData.getColumnCount();
        StringBuilder header = new StringBuilder();
        for ( int i = 1; i <= columns; i++ ) {
            if ( i > 1 ) header.append( '\t' );
            header.append( metaData.getColumnLabel( i ) );
        }
        out.println( header );
        int rows = 0;
        while ( resultSet.next() ) {
            StringBuilder row = new StringBuilder();
            for ( int i = 1; i <= columns; i++ ) {
                if ( i > 1 ) row.append( '\t' );
                // A SQL NULL comes back as a null String, which StringBuilder writes as "null".
                row.append( resultSet.getString( i ) );
            }
            out.println( row );
            rows++;
        }
        out.println( rows + " rows." );
    }


}
