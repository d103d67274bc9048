/*
 * Each test builds a Reply, either directly or through BsmBackend, and renders it with the json
 * and xml helpers. These wrap JsonRepresentation and XmlRepresentation; the tests then check JSON
 * fields by name and the XML by substring.
 */
package com.cyteto.bsm.api.rest;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;
import org.xml.sax.SAXException;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.rest.backend.BsmBackend;
import com.cyteto.v20.rest.modules.system.Caption;
import com.cyteto.v20.rest.restlet.JsonRepresentation;
import com.cyteto.v20.rest.restlet.XmlRepresentation;

/**
 * Replies of the REST API as BsmResource sends them in the json and xml formats: the status, the
 * entries with their properties, how many were found and sent, and errors with the status that
 * their cause calls for.
 */
public class ReplyTest
{

    private static JSONObject json( Reply<?> reply ) throws Exception
    {
        // Renders the reply to text and parses it back, so assertions read fields by name instead
        // of comparing layout.
        return new JSONObject( new JsonRepresentation( reply, 2, null, null ).getText() );
    }

    private static String xml( Reply<?> reply ) throws Exception
    {
        // Removes whitespace between one tag's end and the next tag's start, so indented output
        // collapses and assertions can match whole tag sequences. For example, ">" followed by a
        // newline and spaces, then "<", becomes "><"; whitespace inside element text is untouched.
        return new XmlRepresentation( reply, null, null ).getText().replaceAll( ">\\s+<", "><" );
    }

    private static Caption caption( String id, String... translations )
    {
        Caption caption = new Caption();
        caption.setId( id );
        caption.setTranslations( Arrays.asList( translations ) );
        return caption;
    }

    @Test
    public void echoIsSentWithItsPropertiesInBothFormats() throws Exception
    {
        Reply<?> reply = new BsmBackend( null ).getEcho( "42", Collections.emptyList() );
        // As the first XML assertion shows, the schema base is joined by "/" to the entry class's
        // full name to form noNamespaceSchemaLocation.
        reply.setSchemaBaseUrl( "http://localhost/rest/doc/xsd/down" );

        JSONObject json = json( reply );
        Assert.assertEquals( "OK", json.getJSONObject( "StatusCode" ).getString( "Name" ) );
        Assert.assertEquals( "1", json.getString( "EntryCount" ) );
        JSONObject echo = json.getJSONArray( "Entries" ).getJSONObject( 0 );
        Assert.assertEquals( "42", echo.getString( "id" ) );
        Assert.assertEquals( "Echo for id: 42", echo.getString( "echo" ) );
        // The entry's Java class is not sent as a property.
        Assert.assertFalse( echo.has( "class" ) );

        String xml = xml( reply );
        Assert.assertTrue( xml, xml.contains( "xsi:noNamespaceSchemaLocation=\"http://localhost/rest/doc/xsd/down/com.cyteto.v20.rest.modules.system.Echo\"" ) );
        Assert.assertTrue( xml, xml.contains( "<StatusCode><CodeNumber>0</CodeNumber><Name>OK</Name><IsError>false</IsError>" ) );
        // Both counts are 1 here, and the entry's properties appear with echo before id.
        Assert.assertTrue( xml, xml.contains( "</StatusCode><EntryCount>1</EntryCount><TotalEntryCount>1</TotalEntryCount>"
            + "<Entries><Entry><echo>Echo for id: 42</echo><id>42</id></Entry></Entries></Reply>" ) );
    }

    @Test
    public void entriesBeyondTheLimitAreCountedButNotSent() throws Exception
    {
        // Sets a limit of 2 and adds three captions, so EntryCount is 2, the number sent, and
        // TotalEntryCount is 3, the number found.
        Reply<Caption> reply = new Reply<>( Caption.class, 2 );
        reply.addAll( Arrays.asList( caption( "System|Yes", "Ja", "Yes" ), caption( "System|No" ), caption( "System|Maybe" ) ) );

        JSONObject json = json( reply );
        Assert.assertEquals( "2", json.getString( "EntryCount" ) );
        Assert.assertEquals( "3", json.getString( "TotalEntryCount" ) );
        JSONArray entries = json.getJSONArray( "Entries" );
        Assert.assertEquals( 2, entries.length() );
        JSONArray translations = entries.getJSONObject( 0 ).getJSONArray( "translations" );
        Assert.assertEquals( "Ja", translations.getString( 0 ) );
        Assert.assertEquals( "Yes", translations.getString( 1 ) );

        String xml = xml( reply );
        Assert.assertTrue( xml, xml.contains( "<EntryCount>2</EntryCount><TotalEntryCount>3</TotalEntryCount>" ) );
        // A list property becomes one Item element per value inside the property's element.
        Assert.assertTrue( xml, xml.contains( "<translations><Item>Ja</Item><Item>Yes</Item></translations>" ) );

        // A single entity replaces the list and the count.
        reply.setEntity( caption( "System|Yes" ) );
        // After setEntity the total reads 1, although three captions were added before.
        Assert.assertEquals( "1", json( reply ).getString( "TotalEntryCount" ) );
    }

    @Test
    public void errorStatusFollowsTheRootCause() throws Exception
    {
        // The RestException is the cause of a RuntimeException, so the status and the message come
        // from that cause.
        Reply<?> denied = new Reply<>( new RuntimeException( new RestException( StatusCode.ACCESS_DENIED, "No access to Kanban" ) ), null );
        Assert.assertEquals( StatusCode.ACCESS_DENIED, denied.getStatusCode() );
        Assert.assertEquals( "No access to Kanban", denied.getMessage() );
        // A JSONException cause maps to JSON_ERROR and a SAXException cause to XML_ERROR. The
        // IllegalStateException below, which has no cause, gives SYSTEM_ERROR with its own
        // message.
        Assert.assertEquals( StatusCode.JSON_ERROR, new Reply<>( new Exception( new JSONException( "bad" ) ), null ).getStatusCode() );
        Assert.assertEquals( StatusCode.XML_ERROR, new Reply<>( new Exception( new SAXException( "bad" ) ), null ).getStatusCode() );
        Reply<?> failed = new Reply<>( new IllegalStateException( "disk full" ), null );
        Assert.assertEquals( StatusCode.SYSTEM_ERROR, failed.getStatusCode() );
        Assert.assertEquals( "disk full", failed.getMessage() );

        JSONObject json = json( denied );
        Assert.assertTrue( json.getJSONObject( "StatusCode" ).getBoolean( "IsError" ) );
        // ACCESS_DENIED is sent with code number 203, which JSON carries as text.
        Assert.assertEquals( "203", json.getJSONObject( "StatusCode" ).getString( "CodeNumber" ) );
        Assert.assertEquals( "No access to Kanban", json.getString( "Message" ) );
        // An error reply carries no Entries in either format.
        Assert.assertFalse( json.has( "Entries" ) );

        String xml = xml( denied );
        Assert.assertTrue( xml, xml.contains( "<Name>ACCESS_DENIED</Name><IsError>true</IsError>" ) );
        Assert.assertTrue( xml, xml.contains( "<Message>No access to Kanban</Message>" ) );
        Assert.assertFalse( xml, xml.contains( "<Entries>" ) );
    }

}
