/*
 * Writes a German caption file into a temporary folder and points the captions directory property
 * at it just long enough for reload. It then checks lookups forward and back through a translator.
 * The file mixes a comment, a name entry, a phrase entry whose caption itself contains '|', and a
 * line without tabs.
 */
package com.cyteto.v20.locale;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Captions read from the caption files and shown through a translator, addressed as
 * "category|caption" or as a name of the category "Document".
 */
public class CaptionsTest
{

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void captionFileTranslatesAndBack() throws Exception
    {
        File directory = folder.newFolder( "captions" );
        Files.write( new File( directory, "de.txt" ).toPath(),
                "# comment\nDocument\tOrder\tAuftrag\nPhrases\tSave|As\tSpeichern unter\nbroken line\n".getBytes( StandardCharsets.UTF_8 ) );

        // The previous property value is saved and restored in finally, so later tests see their
        // former setting even if reload throws.
        String before = System.getProperty( "bsm.captionsDir" );
        System.setProperty( "bsm.captionsDir", directory.getPath() );
        Captions captions = new Captions();
        try {
            captions.reload();
        } finally {
            if ( before == null ) {
                System.clearProperty( "bsm.captionsDir" );
            } else {
                System.setProperty( "bsm.captionsDir", before );
            }
        }

        Translator german = new SimpleTranslator( "de", captions, Locale.GERMAN );
        Assert.assertEquals( "Auftrag", Loc.name( "Order" ).toString( german ) );
        // Only the first '|' separates the category.
        Assert.assertEquals( "Speichern unter", Captions.parse( "Phrases|Save|As" ).toString( german ) );
        Assert.assertEquals( "Speichern unter", captions.get( "Phrases|Save|As", "de" ) );
        // getBack maps the German name back to its caption key within the names category.
        Assert.assertEquals( "Order", captions.getBack( Captions.NAMES_CATEGORY, "Auftrag", "de" ) );
        // Without a translation the caption itself is shown.
        Assert.assertEquals( "Load", captions.get( "Phrases|Load", "de" ) );
        // Two entries: the comment line and the line without tabs are not counted.
        Assert.assertEquals( 2, captions.size() );
    }

}
