package com.cyteto.v20.crypt.impl;

import java.io.File;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyteto.v20.crypt.EncryptionException;
import com.cyteto.v20.crypt.EncryptionProvider;

/**
 * Secrets encrypted with the master key in its file: config passwords written by the "crypt"
 * command, field values stored with the "Encrypted" property, and ballot links (provider C02).
 */
public class StandardEncryptionManagerTest
{

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void masterKeyTextDecryptsWithTheKeyFile() throws Exception
    {
        File keyFile = new File( folder.getRoot(), "config/MASTER.KEY" );
        String encrypted = new FileMasterKey( keyFile ).encrypt( "s3cret" );

        Assert.assertTrue( keyFile.isFile() );
        Assert.assertNotEquals( "s3cret", encrypted );

        // A new manager on the same file, as after a restart.
        StandardEncryptionManager manager = new StandardEncryptionManager( new FileMasterKey( keyFile ) );
        Assert.assertTrue( manager.isEncrypted( encrypted ) );
        Assert.assertEquals( "s3cret", manager.decrypt( encrypted ) );
        // A plain password is used as it is.
        Assert.assertEquals( "plain", manager.decrypt( "plain" ) );
    }

    @Test
    public void storedFieldValueDecrypts() throws Exception
    {
        StandardEncryptionManager manager = new StandardEncryptionManager( new FileMasterKey( new File( folder.getRoot(), "MASTER.KEY" ) ) );

        // AbstractDatastore stores a field with property Encrypted=C01 as "C01:" and the provider's
        // text; Document.decryptedValue hands that text to decrypt.
        String stored = "C01:" + manager.getProvider( "C01" ).encrypt( "exchange-pw" );

        Assert.assertEquals( "exchange-pw", manager.decrypt( stored ) );
    }

    @Test
    public void providersKeepTheirTextsApart() throws Exception
    {
        StandardEncryptionManager manager = new StandardEncryptionManager( new FileMasterKey( new File( folder.getRoot(), "MASTER.KEY" ) ) );
        EncryptionProvider links = manager.getProvider( "C02" );
        String ballot = links.encrypt( "vote=7" );

        Assert.assertEquals( "vote=7", links.decrypt( ballot ) );
        try {
            manager.getProvider( "C01" ).decrypt( ballot );
            Assert.fail( "C01 read a C02 text" );
        } catch ( EncryptionException expected ) {
            // expected
        }
        try {
            manager.getProvider( "X99" );
            Assert.fail( "unknown provider" );
        } catch ( EncryptionException expected ) {
            // expected
        }
    }

    @Test
    public void decryptingWithoutKeyFileFails()
    {
        StandardEncryptionManager manager = new StandardEncryptionManager( new FileMasterKey( new File( folder.getRoot(), "missing/MASTER.KEY" ) ) );
        try {
            manager.decrypt( "C01:AAAAAAAAAAAAAAAAAAAAAAAAAAAA" );
            Assert.fail( "decrypted without key" );
        } catch ( EncryptionException expected ) {
            Assert.assertFalse( new File( folder.getRoot(), "missing/MASTER.KEY" ).exists() );
        }
    }

}
