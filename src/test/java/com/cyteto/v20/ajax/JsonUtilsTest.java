/*
 * Literal JSON goes through JSONParser, JSONObject and JsonUtils, and the results are checked
 * member by member or as text. Malformed inputs are tried in a loop that fails on the first one
 * that parses.
 */
package com.cyteto.v20.ajax;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.ajax.json.JSONParser;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.ValueList;

/**
 * JSON requests of the web client: parsed text keeps its member order and writes back to equal
 * JSON, and collection values arrive as links.
 */
public class JsonUtilsTest
{

    @Test
    public void parsedObjectKeepsOrderAndRoundTrips() throws Exception
    {
        // Keys are out of alphabetical order, and the values include a nested object, a null, an
        // escaped quote and an empty string, so order and escaping are both tested.
        String text = "{\"z\":1,\"a\":[true,null,\"x\\\"y\"],\"m\":{\"k\":2.5,\"b\":\"\"}}";
        JSONObject object = JSONParser.parse( text );

        Assert.assertArrayEquals( new String[] { "z", "a", "m" }, JSONObject.getNames( object ) );
        Assert.assertEquals( text, object.toString() );
        Assert.assertTrue( object.getJSONArray( "a" ).get( 1 ) == JSONObject.NULL );

        // Indenting by 2 and parsing again must give an object that equals the first and writes
        // the same compact text.
        JSONObject indented = new JSONObject( object.toString( 2 ) );
        Assert.assertTrue( JsonUtils.areEqual( object, indented ) );
        Assert.assertEquals( text, indented.toString() );
    }

    @Test
    public void collectionOfIdsBecomesLinks() throws Exception
    {
        JSONArray ids = new JSONArray( "[{\"id\":\"^.|Main|Order|1|4711\",\"text\":\"x\"},{\"id\":\"^.|Main|Order|=5\"}]" );

        ValueList links = JsonUtils.valueList( ids, true ).collectionValue();

        Assert.assertEquals( 2, links.size() );
        Assert.assertEquals( new DocumentLink( "^.|Main|Order|1|4711" ), links.get( 0 ).documentLinkValue() );
        // The second id has no text member and ends in "=5"; its link still yields primary key 5.
        Assert.assertEquals( Long.valueOf( 5L ), links.get( 1 ).documentLinkValue().getPrimaryKey() );
    }

    @Test
    public void malformedJsonIsRefused()
    {
        // A trailing comma, text after the object, unquoted keys, a top-level array and a bracket
        // mismatch must each make parse throw JSONException.
        String[] malformed = { "{\"a\":1,}", "{\"a\":1} x", "{a:1}", "[1,2]", "{\"a\":[1,2}" };
        for ( String text : malformed ) {
            try {
                JSONParser.parse( text );
                Assert.fail( "parsed: " + text );
            } catch ( JSONException expected ) {
                // expected
            }
        }
    }

}
