/*
 * Loads examples/build.xml into a fresh Ant Project before each test, with the user property "out"
 * pointing at a JUnit temporary folder. Each test then runs one target and reads the file it wrote
 * there. The last test bypasses the build file's targets and runs a NegTask directly to check its
 * required attribute.
 */
package com.cyteto.v20.ant;

import java.io.File;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Ant tasks as examples/build.xml runs them in Ant, with the results in a temporary folder.
 */
public class AntTasksTest
{

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Project project;

    private File out;

    @Before
    public void setUp () throws Exception
    {
        out = folder.getRoot();
        project = new Project();
        // This is a user property set before the build file is parsed, so no property task in the
        // build file can override it.
        project.setUserProperty( "out", out.getAbsolutePath() );
        // init loads Ant's default task and type definitions, which the parse below needs.
        project.init();
        // Surefire's system property basedir would win over the build file's.
        project.setBaseDir( new File( "examples" ).getAbsoluteFile() );
        // Parses the build file into this project; nothing runs until executeTarget is called.
        ProjectHelper.configureProject( project, new File( "examples/build.xml" ).getAbsoluteFile() );
    }

    @Test
    public void patchSetsRemovesAndMovesFields () throws Exception
    {
        project.executeTarget( "patch" );
        String customer = Files.readString( new File( out, "docs/Customer.xml" ).toPath() );
        Assert.assertTrue( customer, customer.contains( "Shelbyville" ) );
        Assert.assertFalse( customer, customer.contains( "<Fax" ) );
        // Together with the next assertion, this requires the order Name, Email, City in the
        // written document.
        Assert.assertTrue( customer, customer.indexOf( "<Name" ) < customer.indexOf( "<Email" ) );
        Assert.assertTrue( customer, customer.indexOf( "<Email" ) < customer.indexOf( "<City" ) );
    }

    @Test
    public void propertyListWritesOneLinePerKey () throws Exception
    {
        project.executeTarget( "proplist" );
        String properties = Files.readString( new File( out, "proxies.properties" ).toPath() );
        Assert.assertTrue( properties, properties.contains( "proxy.p0 = proxy-a.example:3128" ) );
        Assert.assertTrue( properties, properties.contains( "proxy.p1 = proxy-b.example:3128" ) );
        // A leftover @proxies@ token would mean the placeholder was never replaced.
        Assert.assertFalse( properties, properties.contains( "@proxies@" ) );
    }

    @Test
    public void negWritesTheGivenKeyAndNoCode () throws Exception
    {
        project.executeTarget( "neg" );
        String system = Files.readString( new File( out, "System.xml" ).toPath() );
        Assert.assertTrue( system, system.contains( "<LicenseKey Type=\"STRING\">example-key</LicenseKey>" ) );
        // The output must hold the given key and no LicenseCode element at all.
        Assert.assertFalse( system, system.contains( "LicenseCode" ) );
    }

    @Test
    public void documentTaskNeedsItsFile ()
    {
        // The task is built without the build file and without a file attribute, so execute must
        // fail with Ant's BuildException and exactly this message.
        NegTask task = new NegTask();
        task.setProject( project );
        try {
            task.execute();
            Assert.fail();
        } catch ( BuildException ex ) {
            Assert.assertEquals( "The attribute 'file' is required", ex.getMessage() );
        }
    }
}
