/*
 * Builds a DocumentBasedTemplate from an "Invoice" document with five fields and checks the
 * documents it creates. New documents carry the key, field types and defaults without sharing
 * them. Early loading maps between real field positions and a dense early numbering of the key and
 * EarlyLoad fields. A document created early refuses to read fields outside that set.
 */
package com.cyteto.v20.document.template.impl;

import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.BareApplication;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.EarlyLoadException;
import com.cyteto.v20.document.Type;
import com.cyteto.v20.document.Value;

/**
 * Templates built from a document, as the log, preference and SQL datastores build theirs: new
 * documents take the template's fields and defaults, and early loading fetches the keys and the
 * fields marked EarlyLoad first, in their own order.
 */
public class DocumentBasedTemplateTest
{

    /**
     * Fields in real order are No (0, key), Notes (1), Currency (2, default "EUR", EarlyLoad),
     * Lines (3) and Customer (4, EarlyLoad).
     */
    private static DocumentBasedTemplate template() throws Exception
    {
        Document structure = new Document( (Application) null );
        structure.setType( "Invoice" );
        structure.addValue( "No", new Value( Type.INTEGER ), true );
        structure.addValue( "Notes", new Value( Type.STRING ), false );
        structure.addValue( "Currency", new Value( "EUR" ), false );
        structure.addValue( "Lines", new Value( Type.COLLECTION ), false );
        structure.addValue( "Customer", new Value( Type.DOCUMENT_LINK ), false );
        structure.setProperty( "Currency", "EarlyLoad", new Value( true ) );
        structure.setProperty( "Customer", "EarlyLoad", new Value( true ) );
        return new DocumentBasedTemplate( structure, "Main", true );
    }

    @Test
    public void newDocumentsTakeFieldsAndDefaults() throws Exception
    {
        DocumentBasedTemplate template = template();
        // The key index list holds only position 0.
        Document invoice = template.createQuietly( null, null, "0" );
        Assert.assertEquals( "Invoice", invoice.getType() );
        Assert.assertEquals( Collections.singletonList( 0 ), template.getKeyIndexes() );
        Assert.assertTrue( invoice.isKey( "No" ) );
        Assert.assertEquals( Type.DOCUMENT_LINK, invoice.getType( "Customer" ) );
        Assert.assertEquals( "EUR", invoice.stringValue( "Currency" ) );

        // Editing one invoice leaves the next one's default at "EUR", so the default is not
        // shared.
        invoice.setValue( "Currency", new Value( "CHF" ) );
        Assert.assertEquals( "EUR", template.createQuietly( null, null, "0" ).stringValue( "Currency" ) );
    }

    @Test
    public void earlyFieldsAreCountedInTheirOwnOrder() throws Exception
    {
        DocumentBasedTemplate template = template();
        // Three early fields: the key No plus the two marked EarlyLoad.
        Assert.assertEquals( 3, template.getEarlyLoadCount() );
        // Indexed by real position: No, Currency and Customer get early numbers 0, 1 and 2, while
        // Notes and Lines get -1.
        int[] early = { 0, -1, 1, -1, 2 };
        for ( int i = 0; i < early.length; i++ ) {
            Assert.assertEquals( template.getName( i ), early[i], template.real2early( i ) );
        }
        // The inverse maps early 2 back to real 4 (Customer), and early 3, beyond the count, to
        // -1.
        Assert.assertEquals( 4, template.early2real( 2 ) );
        Assert.assertEquals( -1, template.early2real( 3 ) );

        Document invoice = template.createEarly( new BareApplication( false ), null );
        // getI takes real positions: Currency at 2 was loaded with its default, while Notes at 1
        // throws EarlyLoadException.
        Assert.assertEquals( "EUR", invoice.getData().getI( 2 ).stringValue() );
        try {
            invoice.getData().getI( 1 );
            Assert.fail( "Notes loaded early" );
        } catch ( EarlyLoadException expected ) {
            // expected
        }
    }

}
