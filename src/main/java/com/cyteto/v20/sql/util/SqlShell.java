/*
 * Command-line tool that runs SQL statements over a JDBC connection described in the application's
 * config directory. main prints a banner, parses the arguments into SqlShellParameters, optionally
 * waits for Enter, and then reads statements either from standard input or from a file; both paths
 * end in runStream. runStream loads the named JDBC XML config, asks for the password at the
 * console when the stored one is encrypted, and opens a connection. It then hands the reader to
 * ScriptRunner and closes the connection afterwards.
 */
package com.cyteto.v20.sql.util;

import com.cyteto.v20.J;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.BsmProperties;
import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionManager;
import com.cyteto.v20.crypt.MasterKey;
import com.cyteto.v20.crypt.impl.FileMasterKey;
import com.cyteto.v20.crypt.impl.StandardEncryptionManager;
import com.cyteto.v20.datastore.sql.SqlUtils;
import com.cyteto.v20.datastore.xml.XmlReader;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.commandLine.BsmCommandLine;
import com.cyteto.v20.util.commandLine.CommandLineUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.cli.ParseException;
import org.xml.sax.SAXException;

public class SqlShell {


    /**
     * Built from its own default parameters object and used only to print usage text; main parses
     * the arguments into a separate instance.
     */
    static BsmCommandLine cli = CommandLineUtils.createCommandLineForPoi( new SqlShellParameters() );


    /** Entry point. */
    public static void main( String... args ) throws Exception {

        System.out.println( "" );
        System.out.println( "" );
        System.out.println( "---------------------------------------------" );
        System.out.println( "BSM SQL Shell (C) Example Vendor Software" );
        System.out.println( "---------------------------------------------" );
        System.out.println( "" );
        System.out.println( "-h for help" );

        SqlShellParameters parameters = new SqlShellParameters();

        try {
            CommandLineUtils.parseCommandLine( parameters, args );
            // A single read of standard input blocks here, so a debugger can attach before any
            // work starts.
            if ( parameters.wait ) {
                System.out.println( "" );
                System.out.println( "Press enter to continue." );
                System.in.read();
            }
            // Interactive mode takes precedence when a file is given as well.
            if ( parameters.interactive ) {
                BufferedReader reader = new BufferedReader( new InputStreamReader( System.in, parameters.encoding ) );
                runStream( reader, parameters );
            } else if ( J.notEmpty( parameters.file ) ) {
                runFile( parameters );
            } else {
                usage( "No command given." );
            }
        } catch ( ParseException ex ) {
            // Argument errors print the message plus usage instead of propagating; any other
            // exception leaves main.
            usage( ex.toString() );
        }

    }


    private static void runFile( SqlShellParameters parameters )
    throws ClassNotFoundException, IOException, SAXException, ParserConfigurationException, SQLException, EncryptionException {

        File file = new File( parameters.file );

        // Checking before opening the stream means a missing path or a directory prints usage
        // instead of throwing.
        if ( ! file.exists() ) {
            usage( "File not found: " + parameters.file );
            return;
        }

        if ( ! file.isFile() ) {
            usage( "File is not a real file: " + parameters.file );
            return;
        }

        FileInputStream in = new FileInputStream( file );
        BufferedReader reader = new BufferedReader( new InputStreamReader( in, parameters.encoding ) );
        runStream( reader, parameters );

    }


    private static void runStream( BufferedReader reader, SqlShellParameters parameters )
    throws ClassNotFoundException, SQLException, IOException, ParserConfigurationException, SAXException, EncryptionException {

        DataSource dataSource = null;
        Connection connection = null;
        try {
            ApplicationPath.setApplicationPath( "." );
            new BsmProperties();

            File masterKeyFile = new File( parameters.masterKeyFile );
            MasterKey masterKey = new FileMasterKey( masterKeyFile );
            EncryptionManager encryptionManager = new StandardEncryptionManager( masterKey );

            // The paths are relative to the working directory; with the default jdbcName this
            // reads config/JDBC_Default.xml, which supplies Driver, URL, User and Password.
            File jdbcConfigFile = new File( "config/JDBC_" + parameters.jdbcName + ".xml" );
            Document jdbcConfig = XmlReader.read( jdbcConfigFile, "0" );

            String driverClass = jdbcConfig.stringValue( "Driver" );
            String url = jdbcConfig.stringValue( "URL" );
            String login = jdbcConfig.stringValue( "User" );
            String password = jdbcConfig.stringValue( "Password" );

            // The master key is used only to detect that the password is encrypted; the user then
            // types the plain password instead. System.console() is null without an interactive
            // terminal, so this prompt needs one.
            if ( encryptionManager.isEncrypted( password ) ) {
                System.out.print( "Since password is encrypted, please enter database password> " );
                password = new String( System.console().readPassword() );
            }

            dataSource = SqlUtils.createDataSource(
                parameters.jdbcName,
                driverClass,
                url,
                login,
                password
            );

            connection = dataSource.getConnection();
            PrintWriter out = new PrintWriter( System.out, true );
            PrintWriter err = new PrintWriter( System.err, true );

            // err is passed twice, so ScriptRunner's last two writer arguments both go to standard
            // error.
            ScriptRunner scriptRunner = new ScriptRunner( connection, parameters.autoCommit, parameters.continueOnError, parameters.interactive, out, err, err );
            scriptRunner.setShowProgressEveryStatements(parameters.showProgressEveryStatements);
            scriptRunner.runScript(reader);

        } finally {
            // Close failures are printed rather than thrown, so they cannot replace an exception
            // already thrown from the try block.
            try {
                if ( connection != null ) {
                    connection.close();
                }
            } catch ( Exception ex ) {
                ex.printStackTrace( System.err );
            }
        }

    }


    /**
     * Writes the given message, a blank line, and then the usage text, all to standard error.
     */
    private static void usage( String message ) {
        System.err.println(
            message
            + "\n\n"
            + CommandLineUtils.printUsage( cli )
        );
    }


}
