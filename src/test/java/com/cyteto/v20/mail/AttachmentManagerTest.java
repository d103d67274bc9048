/*
 * Redirects the application path to a temporary folder for each test, so every file the manager
 * writes lands under it, and restores the path afterwards. The first test follows one mail's
 * attachments through add, permanent, copy to a reply, remove and delete. The second checks that
 * names climbing out of the mail folder with '..' neither create nor remove files outside it. The
 * two MailId lambdas supply fixed ids, which become the folder names under mail/attachments.
 */
package com.cyteto.v20.mail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyteto.v20.application.ApplicationPath;
import com.cyteto.v20.mail.mail2.MailId;

/**
 * Attachments of stored mails, as PersistentMail keeps them: added files wait in a temporary
 * folder until the mail is saved, then lie in the mail's own folder, and names that point outside
 * the folder are refused.
 */
public class AttachmentManagerTest
{

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Path in force before the test, put back in tearDown so that later tests are unaffected.
     */
    private String applicationPath;

    private AttachmentManager manager;

    /**
     * MailId is given as a lambda that only returns the id.
     */
    private final MailId mail = () -> "M-1";

    private final MailId reply = () -> "M-2";

    @Before
    public void setUp()
    {
        applicationPath = ApplicationPath.getApplicationPath();
        ApplicationPath.setApplicationPath( folder.getRoot().getPath() );
        manager = new AttachmentManager();
    }

    @After
    public void tearDown()
    {
        ApplicationPath.setApplicationPath( applicationPath );
    }

    private static String text( File file ) throws IOException
    {
        return new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
    }

    @Test
    public void attachmentsMoveFromTemporaryToTheMailFolderOnSave() throws Exception
    {
        manager.add( mail, "offer.txt", new ByteArrayInputStream( "Offer".getBytes( StandardCharsets.UTF_8 ) ) );
        manager.add( mail, "notes.txt", new StringReader( "Notes" ) );
        Assert.assertEquals( 2, manager.getAll( mail ).size() );
        // Before permanent the files sit in temporary storage, so the mail's own folder does not
        // exist yet even though getAll finds both files.
        Assert.assertFalse( manager.getDir( mail ).exists() );

        manager.permanent( mail );
        File dir = manager.getDir( mail );
        // Canonical files are compared, so relative parts or links in the two paths cannot make
        // equal folders look different.
        Assert.assertEquals( new File( folder.getRoot(), "mail/attachments/M-1" ).getCanonicalFile(), dir.getCanonicalFile() );
        Assert.assertEquals( "Offer", text( new File( dir, "offer.txt" ) ) );
        List<File> all = manager.getAll( mail );
        Assert.assertEquals( 2, all.size() );
        Assert.assertTrue( all.toString(), all.contains( new File( dir, "notes.txt" ) ) );

        // A reply gets its own copies; removing one there leaves the original alone.
        manager.copy( mail, reply );
        manager.remove( reply, "offer.txt" );
        // After the offer is removed from the reply, only the reply's copied notes file remains.
        Assert.assertEquals( Collections.singletonList( new File( manager.getDir( reply ), "notes.txt" ) ), manager.getAll( reply ) );
        Assert.assertEquals( 2, manager.getAll( mail ).size() );

        manager.delete( mail );
        Assert.assertFalse( dir.exists() );
        Assert.assertTrue( manager.getAll( mail ).isEmpty() );
    }

    @Test
    public void namesOutsideTheMailFolderAreRefused() throws Exception
    {
        File outside = new File( folder.getRoot(), "mail/attachments/secret.txt" );
        try {
            // A name with '..' parts must make add throw IOException, and no file may appear at
            // the outside path checked below.
            manager.add( mail, "../../secret.txt", new StringReader( "x" ) );
            Assert.fail();
        } catch ( IOException expected ) {
            // expected
        }
        Assert.assertFalse( outside.exists() );

        Files.write( outside.toPath(), "keep".getBytes( StandardCharsets.UTF_8 ) );
        // An attachment is added and made permanent first, so the mail folder exists when remove
        // resolves the name.
        manager.add( mail, "a.txt", new StringReader( "a" ) );
        manager.permanent( mail );
        // From mail/attachments/M-1, "../secret.txt" resolves to mail/attachments/secret.txt,
        // which is the file just written; remove must leave it in place.
        manager.remove( mail, "../secret.txt" );
        Assert.assertTrue( outside.exists() );
    }

}
