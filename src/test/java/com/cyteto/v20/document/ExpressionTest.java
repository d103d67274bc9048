/*
 * Parses report formulas with Expression.parse and checks that toString output parses back to the
 * same text, and that every sample reads fields. eval then computes sample formulas against
 * ApplicationValues variables, checking precedence, associativity, functions and unary operators.
 * Malformed syntax raises ParseException, while an unclosed string raises TokenMgrError.
 */
package com.cyteto.v20.document;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.application.ApplicationValues;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.parser.report.TokenMgrError;

/**
 * Report formulas: Expression.parse reads what Expression.toString writes, and eval computes them
 * with the usual precedence.
 */
public class ExpressionTest
{

    @Test
    public void formulaTextParsesBackToTheSameFormula() throws Exception
    {
        String[] formulas = {
            "( Amount + 3 ) * $rate",
            "\"Total: \" + Customer.Name",
            "#max( Amount; 2.5 ) >= - 1",
            "upper Customer.City != \"X\"" };
        for ( String formula : formulas ) {
            Expression expression = Expression.parse( formula );
            String text = expression.toString();
            // The original formula is only the failure message; the check is that writing the
            // parsed formula twice gives the same text.
            Assert.assertEquals( formula, text, Expression.parse( text ).toString() );
            // Each sample references a field, such as Amount, Customer.Name or Customer.City.
            Assert.assertTrue( formula, expression.usesFields() );
        }
    }

    @Test
    public void evaluatesWithPrecedenceAndVariables() throws Exception
    {
        ApplicationValues variables = new ApplicationValues();
        // Read in formulas as $rate.
        variables.put( "rate", new Value( 3L ) );

        Assert.assertEquals( 14L, Expression.parse( "2 + 3 * 4" ).eval( variables ).longValue() );
        Assert.assertEquals( 15L, Expression.parse( "( 2 + 3 ) * $rate" ).eval( variables ).longValue() );
        // 512 shows right associativity, 2 ^ (3 ^ 2) = 2 ^ 9; left association would give 64.
        Assert.assertEquals( 512L, Expression.parse( "2 ^ 3 ^ 2" ).eval( variables ).longValue() );
        // Function arguments are separated by ';': max(3, 7) = 7.
        Assert.assertEquals( 7L, Expression.parse( "#max( $rate; 7 )" ).eval( variables ).longValue() );
        // upper binds tighter than +: "A" + "B" gives "AB".
        Assert.assertEquals( "AB", Expression.parse( "upper \"a\" + \"B\"" ).eval( variables ).stringValue() );
        // 10 % 4 = 2, which is less than $rate = 3.
        Assert.assertTrue( Expression.parse( "10 % 4 < $rate" ).eval( variables ).booleanValue() );
    }

    @Test
    public void malformedFormulaIsRefused() throws Exception
    {
        String[] malformed = { "2 +", "( 2 + 3", "2 3" };
        for ( String formula : malformed ) {
            try {
                Expression.parse( formula );
                Assert.fail( "parsed: " + formula );
            } catch ( ParseException expected ) {
                // expected
            }
        }
        // A lexical error is an Error, which ReportDefinition catches apart.
        try {
            Expression.parse( "\"open" );
            Assert.fail( "parsed an unclosed string" );
        } catch ( TokenMgrError expected ) {
            // expected
        }
    }

}
