/*
 * Builds a ConditionConfig straight from a document with no application and no realm, and checks
 * how each getter reads its field. It covers a split field list, a default for an unset flag, an
 * empty link, an unset list and a link kept as written. It also shows that the config keeps
 * reading the same document after construction, and that setId writes into the document.
 */
package com.cyteto.v20.entity.base;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.condition.ConditionConfig;
import com.cyteto.v20.condition.ConditionType;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Type;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

/**
 * Configuration entities read from their documents, as the condition realm reads its
 * ConditionConfig records: plain values, missing and empty fields, lists and links.
 */
public class DocumentNamedDataSupportTest
{

    @Test
    public void conditionConfigReadsItsDocument() throws Exception
    {
        // The document has no application behind it, so every field is set by name and nothing is
        // loaded or stored.
        Document document = new Document( (Application) null );
        document.set( "Name", new Value( "Complete" ) );
        document.set( "Type", new Value( "MandatoryFields" ) );
        // Commas and whitespace runs both separate names, so "Name,City  Zip" yields exactly three
        // entries: Name, City, Zip.
        document.set( "MandatoryFields", new Value( "Name,City  Zip" ) );
        document.set( "Negate", new Value( true ) );
        // An empty value of link type, with no target; the getter for it later yields null rather
        // than a link.
        document.set( "NegatedCondition", new Value( Type.DOCUMENT_LINK ) );
        ValueList ifConditions = new ValueList();
        ifConditions.add( new DocumentLink( "Conditions", "ConditionConfig", new Value( "German" ) ) );
        document.set( "IfConditions", new Value( ifConditions ) );

        // Null is passed as the first argument, so the config has only the document to read from.
        ConditionConfig config = new ConditionConfig( null, document );
        Assert.assertEquals( "Complete", config.getName() );
        Assert.assertEquals( ConditionType.Type.MandatoryFields, config.getType() );
        Assert.assertEquals( Arrays.asList( "Name", "City", "Zip" ), Arrays.asList( config.getMandatoryFields().toArray() ) );
        Assert.assertTrue( config.getNegate() );
        // Active was never set, yet reads as true, so an unset Active counts as active.
        Assert.assertTrue( config.getActive() );
        Assert.assertNull( config.getNegatedCondition() );
        // UnlessConditions was never set and comes back as an empty collection, not null.
        Assert.assertTrue( config.getUnlessConditions().isEmpty() );
        // without a realm to load it, a link is given as it is
        Assert.assertEquals( Arrays.asList( new DocumentLink( "Conditions", "ConditionConfig", new Value( "German" ) ) ),
            Arrays.asList( config.getData().collectionValue( "IfConditions" ).toArray() ) );

        // Set after the config was built; the assertion below shows getActive reads the document
        // on each call rather than a value taken at construction.
        document.set( "Active", new Value( false ) );
        Assert.assertFalse( config.getActive() );
        // setId goes to the Name field of the same document.
        config.setId( "Renamed" );
        Assert.assertEquals( "Renamed", document.stringValue( "Name" ) );
    }
}
