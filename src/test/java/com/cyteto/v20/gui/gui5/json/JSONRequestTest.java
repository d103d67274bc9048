/*
 * Builds JSONActionRequest, JSONFavoriteRequest and JSONCommitRequest from inline JSON and checks
 * what each gives back. These are the typed parameters and action string of an action request, the
 * action strings of a favorite request in either of two forms, and the refs, values and selections
 * of a commit. The json and list helpers only make the inputs short and the iterables comparable.
 */
package com.cyteto.v20.gui.gui5.json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.document.Type;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.action.ActionString;

/**
 * Requests of the gui5 client as Gui5Servlet reads them: an action request gives the action
 * string and the typed parameters handed to the view, a favorite request its action strings, a
 * commit the values and selections of each view by ref.
 */
public class JSONRequestTest
{

    /** Json written with single quotes, for readability. */
    private static JSONObject json( String text ) throws Exception
    {
        // Every single quote becomes a double quote before parsing, so test JSON can't hold a
        // literal apostrophe.
        return new JSONObject( text.replace( '\'', '"' ) );
    }

    private static List<Object> list( Iterable<?> items )
    {
        // Copies the iterable in iteration order, so assertions can compare order and size or test
        // for emptiness.
        List<Object> result = new ArrayList<>();
        for ( Object item : items ) {
            result.add( item );
        }
        return result;
    }

    @Test
    public void requestBecomesActionWithTypedParameters() throws Exception
    {
        // Params holds one entry of each JSON kind: string, small and large integer, fraction,
        // boolean, null and a mixed array.
        JSONActionRequest request = new JSONActionRequest( json(
            "{'ref':'Search/2', 'name':'Rows', 'action':'Filter', 'Params':"
            + "{'text':'x', 'count':3, 'big':12345678901, 'rate':1.5, 'on':true, 'none':null, 'ids':[1,'a']}}" ) );

        Assert.assertTrue( request.hasRef() );
        Map<String,Value> params = request.getParams();
        Assert.assertEquals( "x", params.get( "text" ).stringValue() );
        Assert.assertEquals( 3, params.get( "count" ).intValue() );
        // 12345678901 exceeds the int range, so this checks that it arrives as a long without
        // truncation.
        Assert.assertEquals( 12345678901L, params.get( "big" ).longValue() );
        Assert.assertEquals( 1.5, params.get( "rate" ).doubleValue(), 0 );
        // A JSON boolean keeps the BOOLEAN type and is not turned into a number or string.
        Assert.assertEquals( Type.BOOLEAN, params.get( "on" ).getType() );
        Assert.assertTrue( params.get( "on" ).booleanValue() );
        // A JSON null still yields a key, holding a null Value.
        Assert.assertTrue( params.get( "none" ).isNull() );
        // The mixed array [1,'a'] becomes one collection Value with two members.
        Assert.assertEquals( Type.COLLECTION, params.get( "ids" ).getType() );
        Assert.assertEquals( 2, params.get( "ids" ).collectionValue().size() );

        ActionString action = request.createActionString();
        Assert.assertEquals( new Gui5Ref( "Search", "2" ), action.getRef() );
        Assert.assertEquals( "Rows", action.getFieldName() );
        Assert.assertEquals( "Filter", action.getActionName() );
        // The action string takes over the request's parameter names unchanged.
        Assert.assertEquals( params.keySet(), action.getParameters().keySet() );
    }

    @Test
    public void requestWithoutRefIsGlobal() throws Exception
    {
        // An explicit null ref counts as no ref. With no Params the map is empty, and the action
        // string is global.
        JSONActionRequest request = new JSONActionRequest( json( "{'ref':null, 'action':'Find'}" ) );
        Assert.assertFalse( request.hasRef() );
        Assert.assertTrue( request.getParams().isEmpty() );
        Assert.assertTrue( request.createActionString().isGlobalAction() );
    }

    @Test
    public void favoritesAreActionStringsOrActionObjects() throws Exception
    {
        // The array mixes an action string and an object with ref, name and action fields, and
        // both must read to equal ActionStrings.
        JSONFavoriteRequest request = new JSONFavoriteRequest( json(
            "{'actions':['/Search?Field=Rows&Action=Filter', {'ref':'Search', 'name':'Rows', 'action':'Filter'}]}" ) );
        Iterator<ActionString> actions = request.getActions().iterator();
        ActionString first = actions.next();
        Assert.assertEquals( first, actions.next() );
        Assert.assertFalse( actions.hasNext() );
        Assert.assertEquals( "Filter", first.getActionName() );

        // A single action string need not be wrapped in an array.
        JSONFavoriteRequest single = new JSONFavoriteRequest( json( "{'actions':'/Search'}" ) );
        // A lone string is accepted in place of an array. "/Search" has no Action part, so it
        // reads as an open action.
        Assert.assertTrue( single.getActions().iterator().next().isOpenAction() );
    }

    @Test
    public void valuesAndSelectionsByRef() throws Exception
    {
        JSONCommitRequest request = new JSONCommitRequest( json(
            "{'values':{'Search/2':{'Pattern':'abc', 'Count':null}},"
            + " 'selections':{'Search/2':{'Rows':[1,2]}, 'Overview':{'Entries':[0]}}}" ) );

        // Search/2 appears in both values and selections but is listed once, and Overview, which
        // appears only in selections, is listed too.
        Assert.assertEquals( Arrays.asList( new Gui5Ref( "Search/2" ), new Gui5Ref( "Overview" ) ),
            list( request.getRefs() ) );

        Map<String,Object> values = new HashMap<>();
        // A ref built from entity and instance finds the values stored under the string
        // "Search/2".
        for ( JSONValue value : request.getValues( new Gui5Ref( "Search", "2" ) ) ) {
            values.put( value.getName(), value.getValue() );
        }
        Assert.assertEquals( 2, values.size() );
        Assert.assertEquals( "abc", values.get( "Pattern" ) );
        // A JSON null value still appears by name, and its getValue is null.
        Assert.assertTrue( values.containsKey( "Count" ) );
        Assert.assertNull( values.get( "Count" ) );

        // A selection's value is handed back as the raw JSONArray, not converted to a Value.
        JSONValue rows = (JSONValue) list( request.getSelections( new Gui5Ref( "Search/2" ) ) ).get( 0 );
        Assert.assertEquals( "Rows", rows.getName() );
        Assert.assertEquals( 2, ( (JSONArray) rows.getValue() ).length() );

        // A view without values, or a ref not sent at all, has none.
        Assert.assertTrue( list( request.getValues( new Gui5Ref( "Overview" ) ) ).isEmpty() );
        // A ref absent from the request yields an empty iterable, not null or an exception.
        Assert.assertTrue( list( request.getSelections( new Gui5Ref( "Dock" ) ) ).isEmpty() );
    }

    @Test
    public void emptyCommitHasNoRefs() throws Exception
    {
        // An empty object has no values or selections, so it gives no refs and no values for any
        // ref.
        JSONCommitRequest request = new JSONCommitRequest( json( "{}" ) );
        Assert.assertFalse( request.getRefs().iterator().hasNext() );
        Assert.assertTrue( list( request.getValues( new Gui5Ref( "Search" ) ) ).isEmpty() );
    }

}
