/*
 * Parses IDQL text with QueryManager.parse and checks the datastore, types, conditions, sorting
 * and shown fields it yields. Text written back by toIdql must parse to the same text again.
 * Further tests cover ?-marked user inputs and refusal of malformed text with ParseException.
 */
package com.cyteto.v20.datastore;

import java.util.Collections;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.parser.query.ParseException;

/**
 * IDQL text read by QueryManager.parse and written back by Query.toIdql, as the query manager
 * view and the query parameter dialog pass a query through its text.
 */
public class QueryIdqlTest
{

    @Test
    public void parsedQueryWritesIdqlThatParsesToTheSameQuery() throws Exception
    {
        // The text holds datastore "Sales" before the dot, and types Order and Customer joined by
        // "+". After ":" come DISTINCT, two AND-ed conditions, SORT with DESC on Date, and SHOW.
        // The string literal holds backslash-escaped quotes.
        Query query = QueryManager.parse(
                "Sales.Order + Customer : DISTINCT Amount >= 100 AND Customer.Name ~ \"Smith \\\"Jr\\\"\" SORT Date DESC , Number SHOW Number , Customer.Name",
                null, false );

        Assert.assertEquals( "Sales", query.getDatastore() );
        Assert.assertEquals( 2, query.getTypeCount() );
        Assert.assertEquals( "Customer", query.getType( 1 ) );
        Assert.assertTrue( query.getDistinct() );
        Assert.assertEquals( 2, query.getExpressions().size() );
        Assert.assertEquals( "Smith \"Jr\"", query.getExpressions().get( 1 ).getValue().stringValue() );
        Assert.assertFalse( query.getSorting().isAscending( 0 ) );
        Assert.assertEquals( "Customer.Name", query.getDisplayFields().get( 1 ) );

        String idql = query.toIdql();
        // Compares toIdql with toIdql after a second parse, so this checks that the written form
        // is stable, not that it equals the input text.
        Assert.assertEquals( idql, QueryManager.parse( idql, null, false ).toIdql() );
    }

    @Test
    public void bracketsNotAndOrKeepTheirGrouping() throws Exception
    {
        Query query = QueryManager.parse( "Order : ( Amount > 100 OR NOT Paid = TRUE ) AND Tags contains ( \"a\" , \"b\" )", null, false );

        // AND at top level gives separate conditions; the bracketed OR stays one.
        Assert.assertEquals( 2, query.getExpressions().size() );
        QueryExpression or = query.getExpressions().get( 0 );
        // The bracketed OR stays one expression whose two alternatives sit in subExpressions.
        Assert.assertEquals( 2, or.subExpressions.size() );

        String idql = query.toIdql();
        Query again = QueryManager.parse( idql, null, false );
        Assert.assertEquals( idql, again.toIdql() );
        Assert.assertEquals( 2, again.getExpressions().get( 0 ).subExpressions.size() );
    }

    @Test
    public void userInputsAreFoundAndFilledIn() throws Exception
    {
        // "?Name" marks a value the user has to supply.
        Query query = QueryManager.parse( "Order : Customer = ?Name AND Amount > 10", null, false );

        // Lists the inputs still unfilled; once setUserInputs fills Name, the list is empty and
        // the expression holds "Smith".
        Assert.assertEquals( Collections.singletonList( "Name" ), query.getUserInputs2( null ) );

        query.setUserInputs( Collections.singletonMap( "Name", "Smith" ), null );

        Assert.assertTrue( query.getUserInputs2( null ).isEmpty() );
        Assert.assertEquals( "Smith", query.getExpressions().get( 0 ).getValue().stringValue() );
    }

    @Test
    public void malformedIdqlIsRefused()
    {
        // In order: no ":" after the type, an operator without operand, an unclosed bracket, an
        // unclosed string, and a field trailing with no operator.
        String[] malformed = { "Order Amount > 1", "Order : Amount >", "Order : ( Amount > 1", "Order : Name = \"open", "Order : Amount > 1 Name" };
        for ( String text : malformed ) {
            try {
                QueryManager.parse( text, null, false );
                Assert.fail( "parsed: " + text );
            } catch ( ParseException expected ) {
                // expected
            }
        }
    }

}
