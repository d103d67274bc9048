/*
 * Builds a Folder of a Flyer whose file root is a temporary directory. It adds, locks, commits,
 * unlocks and deletes files through the folder and the FileHistory it returns. The history from
 * one reply also shows later revisions of the same file. The REST entity id is built from the
 * folder id, the revision (CURRENT or an index) and an encoded file name.
 */
package com.cyteto.v20.flyer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BareApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Type;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.flyer2.FileHistory;
import com.cyteto.v20.flyer2.FileRevision;
import com.cyteto.v20.flyer2.LockException;
import com.cyteto.v20.flyer2.base.FlyerReply;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.util.StringUtils;

/**
 * Files of a Flyer folder: adding a file again keeps the former content as an older revision, a
 * lock keeps others from changing the file, and the entity id the REST interface hands out names
 * the folder, the revision and the file.
 */
public class FolderTest
{

    /**
     * Serves as the Flyer's FilesRoot, so every file the tests write lands in a directory JUnit
     * removes afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Folder folder;

    @Before
    public void setUp() throws Exception
    {
        Application application = new BareApplication( true );
        Document config = new Document( application );
        // Only FilesRoot is configured. The files of this folder then sit in a subdirectory named
        // after the folder's Id, as checked further down.
        config.set( "FilesRoot", new Value( temp.getRoot().getAbsolutePath() ) );
        Document folderDocument = new Document( application );
        folderDocument.set( "Id", new Value( "12" ) );
        folderDocument.set( "Name", new Value( "Offers" ) );
        // a folder of no document
        folderDocument.set( "Document", new Value( Type.DOCUMENT_LINK ) );
        // The folder reads its Id and Name from its own document, and gets its configuration from
        // the Flyer.
        folder = new Folder( folderDocument, new Flyer( new DocumentBasedFlyerConfig( config ) ) );
    }

    @Test
    public void addingAFileAgainKeepsTheFormerRevision() throws Exception
    {
        // Arguments are the file name, the content, null and the revision comment.
        folder.addFile( "offer 1.txt", content( "first" ), null, "draft" );
        FlyerReply reply = folder.addFile( "offer 1.txt", content( "second" ), null, "final" );

        FileHistory history = reply.getFileHistory();
        // Two entries: the current content and one older revision at index 0, each keeping its own
        // comment.
        Assert.assertEquals( 2, history.size() );
        Assert.assertEquals( "second", text( history.getCurrent() ) );
        Assert.assertEquals( "final", history.getCurrent().getComment() );
        Assert.assertEquals( "first", text( history.getRevision( 0 ) ) );
        Assert.assertEquals( "draft", history.getRevision( 0 ).getComment() );

        // the revisions are kept out of the folder's file list
        Assert.assertEquals( Arrays.asList( new File( "offer 1.txt" ) ), Arrays.asList( folder.getFiles() ) );
        // The current revision is stored directly in root/12.
        Assert.assertEquals( new File( temp.getRoot(), "12" ), folder.getFileSystem( false ).iterator().next().getCurrent()
            .getLocation().getAbsoluteLocation().getParentFile() );
    }

    @Test
    public void lockedFileIsKeptFromOthers() throws Exception
    {
        // Added with no user, then locked by user 7.
        FileHistory history = folder.addFile( "offer.txt", content( "first" ), null, null ).getFileHistory();
        history.lock( "0", "7", "editing", null, false );

        // Adding again goes through the folder with no user, so the lock refuses it.
        try {
            folder.addFile( "offer.txt", content( "second" ), null, null );
            Assert.fail();
        } catch ( LockException expected ) {
            // locked by user 7
        }
        try {
            history.unlock( "0", "8", false );
            Assert.fail();
        } catch ( LockException expected ) {
            // only the owner may unlock
        }
        // The lock owner may still commit new content while the lock holds.
        history.commit( content( "by owner" ), null, null, "0", "7" );
        history.unlock( "0", "7", false );
        // Deleting only after the owner has unlocked; afterwards the folder lists no files.
        folder.deleteFile( "offer.txt", null, null );
        Assert.assertEquals( 0, folder.getFiles().length );
    }

    @Test
    public void restEntityIdNamesFolderRevisionAndFile() throws Exception
    {
        // A name with a space and a non-ASCII letter, both of which the id must encode.
        FlyerReply reply = folder.addFile( "Angebot März.txt", content( "x" ), null, null );

        String id = FlyerUtils.createRestEntityId( reply );
        Assert.assertTrue( id, id.startsWith( "12-CURRENT-" ) );
        // The encoded name contains no space, and decodeFileName gives back the exact original
        // name.
        Assert.assertFalse( id, StringUtils.afterLast( id, "-CURRENT-" ).contains( " " ) );
        Assert.assertEquals( "Angebot März.txt", FlyerUtils.decodeFileName( StringUtils.afterLast( id, "-CURRENT-" ) ) );

        folder.addFile( "Angebot März.txt", content( "y" ), null, null );
        // The history from the first reply already includes the revision made by this second add.
        FileRevision older = reply.getFileHistory().getRevision( 0 );
        // An older revision is named by its index, 0, in place of CURRENT.
        Assert.assertTrue( FlyerUtils.createRestEntityId( folder, older, reply.getFileHistory() ).startsWith( "12-0-" ) );
    }

    private static InputStream content( String text )
    {
        return new ByteArrayInputStream( text.getBytes( StandardCharsets.UTF_8 ) );
    }

    private static String text( FileRevision revision )
    {
        // With the "\A" delimiter, the whole stream is read as one token. Empty content would make
        // next() throw instead of returning "". The try block closes the scanner, which in turn
        // closes the content stream.
        try ( Scanner scanner = new Scanner( revision.getContent(), "UTF-8" ) ) {
            return scanner.useDelimiter( "\\A" ).next();
        }
    }
}
