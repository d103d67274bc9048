/*
 * Copies fields from one Document into another with cloneFrom and checks what the copy holds. A
 * pooled copy keeps keys, values and types but leaves the non-persistent Total empty, and it owns
 * its values and properties. Taking a stored document over into a view keeps the view's edited
 * fields unless the last flag asks to overwrite them.
 */
package com.cyteto.v20.document.data;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Type;
import com.cyteto.v20.document.Value;

/**
 * Copying a document's fields, entry by entry: the datastore pools a copy of persistent fields
 * only, and the GUI takes a stored document over into its view without losing the user's edits.
 */
public class FlexibleEntryTest
{

    /**
     * No is the key field, and Name carries a Mandatory property. Total is added with an extra
     * false flag; the pooled copy shows it with type FLOAT but no value.
     */
    private static Document order() throws Exception
    {
        Document order = new Document( (Application) null );
        order.addValue( "No", new Value( 4711L ), true );
        order.addValue( "Name", new Value( "ACME" ), false );
        order.addValue( "City", new Value( "Bonn" ), false );
        order.addValue( "Total", new Value( 12.5 ), false, false );
        order.setProperty( "Name", "Mandatory", new Value( true ) );
        return order;
    }

    @Test
    public void pooledCopyHoldsPersistentFieldsOnly() throws Exception
    {
        Document original = order();
        Document copy = new Document( (Application) null );
        // After the copy, Total is null but keeps its FLOAT type, while No stays a key.
        copy.cloneFrom( original, true, false, true );

        Assert.assertEquals( 4711L, copy.getValue( "No" ).longValue() );
        Assert.assertTrue( copy.isKey( "No" ) );
        Assert.assertEquals( "ACME", copy.stringValue( "Name" ) );
        Assert.assertTrue( copy.getValue( "Total" ).isNull() );
        Assert.assertEquals( Type.FLOAT, copy.getType( "Total" ) );

        // The copy owns its values and properties.
        copy.setValue( "Name", new Value( "Other" ) );
        // Changing value and property on the copy leaves the original untouched, so neither is
        // shared.
        copy.setProperty( "Name", "Mandatory", new Value( false ) );
        Assert.assertEquals( "ACME", original.stringValue( "Name" ) );
        Assert.assertTrue( original.getProperty( "Name", "Mandatory" ).booleanValue() );
    }

    @Test
    public void takingOverAStoredDocumentKeepsTheUsersEdits() throws Exception
    {
        Document view = order();
        view.setValue( "Name", new Value( "ACME Ltd" ) );
        Document stored = order();
        stored.setValue( "City", new Value( "Köln" ) );
        stored.setValue( "Name", new Value( "ACME GmbH" ) );

        // With the last flag false, the view keeps its edited Name "ACME Ltd" and takes the
        // unedited City "Köln". With true, the stored Name "ACME GmbH" overwrites the edit.
        view.cloneFrom( stored, true, false, false, false );
        Assert.assertEquals( "ACME Ltd", view.stringValue( "Name" ) );
        Assert.assertEquals( "Köln", view.stringValue( "City" ) );

        view.cloneFrom( stored, true, false, false, true );
        Assert.assertEquals( "ACME GmbH", view.stringValue( "Name" ) );
    }

}
