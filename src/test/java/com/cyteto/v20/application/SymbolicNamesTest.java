package com.cyteto.v20.application;

import java.io.File;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyteto.v20.gui.cgi.FileServlet;

/**
 * Files handed to the browser are named by an alias of their directory, such as "$charts", which
 * the session registers in SymbolicNames and FileServlet resolves back into the path; links that
 * name no alias or climb out of it are refused.
 */
public class SymbolicNamesTest
{

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aliasOfADownloadDirectoryResolvesToItsFile() throws Exception
    {
        Application application = new BareApplication( true );
        String directory = folder.getRoot().getCanonicalPath();
        String[] registered = application.getDownloadableDirectories( directory, "$charts", false );
        Assert.assertEquals( "$charts", registered[1] );

        String resolved = FileServlet.resolveLink( application, "$charts/sales.png" );
        Assert.assertEquals( new File( registered[0], "sales.png" ).getPath(),
            new File( resolved ).getPath() );
        // A suffix from "_-_-_" on is no part of the file name.
        Assert.assertEquals( resolved, FileServlet.resolveLink( application, "$charts/sales.png_-_-_1712" ) );
    }

    @Test
    public void linksOutsideTheAliasesAreRefused() throws Exception
    {
        Application application = new BareApplication( true );
        application.getDownloadableDirectories( folder.getRoot().getCanonicalPath(), "$charts", false );
        String[] refused = { "$charts/../../etc/passwd", "$charts\\..\\secret.txt", "/etc/passwd", "$unknown/a.pdf" };
        for ( String link : refused ) {
            try {
                FileServlet.resolveLink( application, link );
                Assert.fail( "resolved " + link );
            } catch ( BsmRuntimeException expected ) {
                // expected
            }
        }
    }

}
