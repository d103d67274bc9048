/*
 * Checks RestUtils.ensureRestability for the Kanban application. setUp points the application path
 * at a temporary folder and the base directory property at its webapps subfolder. It also swaps
 * SystemConfig.testInstance for one whose only setting is ApplicationURL, and tearDown restores
 * all three. The test reads the result back through AppProperties in that webapps folder.
 */
package com.cyteto.v20.rest;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyteto.resthelper.AppProperties;
import com.cyteto.resthelper.BaseDir;
import com.cyteto.v20.access.jwt.JWT;
import com.cyteto.v20.access.jwt.SecretPassword;
import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.application.SystemConfig;
import com.cyteto.v20.application.components.impl.SystemProperties;
import com.cyteto.v20.rest.apps.ApplicationKeys;

/**
 * How a module (Kanban, Forum, Cockpit, Flyer) prepares its REST application: a fresh application
 * key signed with the server's secret, and the REST URL derived from the application URL unless
 * one is configured.
 */
public class RestUtilsTest
{

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String baseDir;

    private String applicationPath;

    private SystemConfig systemConfig;

    @Before
    public void setUp() throws Exception
    {
        // The config folder is created under what becomes the application path, before the code
        // under test runs.
        folder.newFolder( "config" );
        // The old values are kept so tearDown can put them back.
        baseDir = System.getProperty( BaseDir.PROPERTY );
        applicationPath = ApplicationPath.getApplicationPath();
        ApplicationPath.setApplicationPath( folder.getRoot().getPath() );
        System.setProperty( BaseDir.PROPERTY, new File( folder.getRoot(), "webapps" ).getPath() );
        Properties config = new Properties();
        config.setProperty( "ApplicationURL", "https://crm.example.org/projectile/start" );
        systemConfig = SystemConfig.testInstance;
        SystemConfig.testInstance = new SystemConfig( new SystemProperties( config ) );
    }

    @After
    public void tearDown()
    {
        // A property that was absent before is cleared, because System.setProperty does not accept
        // a null value.
        if ( baseDir == null ) {
            System.clearProperty( BaseDir.PROPERTY );
        } else {
            System.setProperty( BaseDir.PROPERTY, baseDir );
        }
        ApplicationPath.setApplicationPath( applicationPath );
        SystemConfig.testInstance = systemConfig;
    }

    @Test
    public void storesASignedKeyAndTheRestUrl() throws Exception
    {
        RestUtils.ensureRestability( "Kanban" );

        AppProperties kanban = new AppProperties( new File( folder.getRoot(), "webapps" ), "Kanban" );
        String key = kanban.getApplicationKey();
        // The stored key is a JWT whose subject is the application name, and it verifies with the
        // password read from ApplicationKeys.SECRET_FILE. In this case the REST URL is the
        // application URL with its last path part "start" replaced by "rest".
        Assert.assertEquals( "Kanban", JWT.verifyToken( key, SecretPassword.getPassword( ApplicationKeys.SECRET_FILE ) ).getSubject() );
        Assert.assertEquals( "https://crm.example.org/projectile/rest", kanban.getRestURL() );

        // A configured REST URL stays.
        kanban.setRestURL( "https://rest.example.org/api" );
        RestUtils.ensureRestability( "Kanban" );
        Assert.assertEquals( "https://rest.example.org/api", kanban.getRestURL() );
        Assert.assertNotNull( kanban.getApplicationKey() );
    }

}
