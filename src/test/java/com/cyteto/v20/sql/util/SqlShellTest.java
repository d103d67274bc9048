/*
 * Runs SqlShell through JavaProgram.run with the temporary folder, the text for standard input and
 * the program arguments, and checks the output it returns. setUp copies JDBC_Default.xml from
 * app/config into a config folder inside the temporary folder. The relative paths resolve against
 * the directory the tests run in.
 */
package com.cyteto.v20.sql.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyteto.v20.JavaProgram;

/**
 * The SQL shell in a folder that holds the JDBC configuration of app/config, so it opens an
 * HSQLDB database of its own there.
 */
public class SqlShellTest
{

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp () throws Exception
    {
        Path config = folder.newFolder( "config" ).toPath();
        Files.copy( Paths.get( "app/config/JDBC_Default.xml" ), config.resolve( "JDBC_Default.xml" ) );
    }

    @Test
    public void fileRunsItsStatements () throws Exception
    {
        String output = JavaProgram.run( folder.getRoot(), "", SqlShell.class.getName(),
                "-f", new File( "examples/sql/hello.sql" ).getAbsolutePath() );
        // Carriage returns are removed, so the check holds with either line ending.
        Assert.assertTrue( output, output.replace( "\r", "" ).contains( "1\tfirst\n2\tsecond\n2 rows." ) );
        Assert.assertTrue( output, output.contains( "5 statements executed, 0 errors." ) );
    }

    @Test
    public void standardInputEndsStatementsAtSemicolonAndGoesOnAfterAnError () throws Exception
    {
        // The first statement fails. The second spans two lines and ends at its semicolon, and it
        // returns 6 * 7 = 42. The summary of 2 statements and 1 error shows that the error did not
        // stop the run.
        String output = JavaProgram.run( folder.getRoot(), "SELECT nothing FROM nowhere;\nSELECT 6*7 AS answer\n FROM (VALUES(0));\n",
                SqlShell.class.getName(), "-i" );
        Assert.assertTrue( output, output.contains( "42" ) );
        Assert.assertTrue( output, output.contains( "2 statements executed, 1 errors." ) );
    }

    @Test
    public void missingFilePrintsUsage () throws Exception
    {
        String output = JavaProgram.run( folder.getRoot(), "", SqlShell.class.getName(), "-f", "missing.sql" );
        Assert.assertTrue( output, output.contains( "File not found: missing.sql" ) );
        // Without the summary line, no statement was run.
        Assert.assertFalse( output, output.contains( "statements executed" ) );
    }
}
