/*
 * Checks the mapping between operator names and Value's byte codes in both directions. It also
 * checks the typed Comparator.Type comparisons on long and string values, and that unknown names
 * and codes are refused.
 */
package com.cyteto.v20.common;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.document.Value;

/**
 * Comparison operators as IDQL and stored formats write them: Value reads a short name such as
 * "<=" into its byte code through Comparator, writes it back, and compares with the typed form.
 */
public class ComparatorTest
{

    @Test
    public void shortNamesMapToTheValueCodesAndBack()
    {
        // The two arrays pair by index, so a new operator must go into both at the same position.
        String[] names = { "=", "!=", "<", "<=", ">", ">=", "~*", "*~", "~", "contains", "->" };
        byte[] codes = { Value.EQUAL, Value.NOT_EQUAL, Value.LESS, Value.LESS_OR_EQUAL, Value.GREATER,
            Value.GREATER_OR_EQUAL, Value.STARTS_WITH, Value.ENDS_WITH, Value.CONTAINS, Value.CONTAINS_ONE,
            Value.LINKS_TO };
        for ( int i = 0; i < names.length; i++ ) {
            // Each name must read to its code, and the code must name back exactly the same
            // string, so no two listed names may share a code.
            Assert.assertEquals( names[i], codes[i], Value.comparator( names[i] ) );
            Assert.assertEquals( names[i], Value.comparatorName( codes[i] ) );
        }
    }

    @Test
    public void typedComparatorComparesLikeItsCode()
    {
        Value three = new Value( 3L );
        Value five = new Value( 5L );
        Assert.assertTrue( three.compareTo( Comparator.Type.Less, five ) );
        // The receiver is the left operand: 5 <= 3 is false.
        Assert.assertFalse( five.compareTo( Comparator.Type.LessOrEqual, three ) );
        Assert.assertTrue( five.compareTo( Comparator.Type.GreaterOrEqual, five ) );
        // "Invoice 12" starts with "Invoice" but does not end with it.
        Assert.assertTrue( new Value( "Invoice 12" ).compareTo( Comparator.Type.StartsWith, new Value( "Invoice" ) ) );
        Assert.assertFalse( new Value( "Invoice 12" ).compareTo( Comparator.Type.EndsWith, new Value( "Invoice" ) ) );
    }

    @Test
    public void unknownNameOrCodeIsRefused()
    {
        try {
            Value.comparator( "=<" );
            Assert.fail( "read =<" );
        } catch ( RuntimeException expected ) {
            // The error message must quote the rejected text.
            Assert.assertTrue( expected.getMessage(), expected.getMessage().contains( "=<" ) );
        }
        try {
            // An undefined code must throw IllegalArgumentException, a narrower type than the
            // RuntimeException accepted for names.
            Value.comparatorName( (byte) 11 );
            Assert.fail( "named code 11" );
        } catch ( IllegalArgumentException expected ) {
            // expected
        }
    }

}
