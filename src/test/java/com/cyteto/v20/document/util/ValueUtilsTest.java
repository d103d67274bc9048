/*
 * Converts plain Java objects to typed Values with ValueUtils.fromObject and back with
 * ValueUtils.toObject for a requested class. Lists are converted entry by entry, as is a JSON
 * array passed through JSONMaker.json2value. Conversions to a null or to a Value without a
 * counterpart are checked, and the unsupported ones raise UnsupportedValueTypeException.
 */
package com.cyteto.v20.document.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.document.Type;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.gui5.json.JSONMaker;

/**
 * Values from and for plain Java objects: SQL columns and client JSON become typed values, lists
 * entry by entry, and bean properties get the Java type they declare; anything without a
 * counterpart is refused.
 */
public class ValueUtilsTest
{

    @Test
    public void javaObjectsBecomeValuesOfTheirType() throws Exception
    {
        // Integer becomes INTEGER and BigDecimal "12.50" becomes FLOAT 12.5. Timestamp becomes
        // DATETIME with the same milliseconds, and a byte array is refused.
        Assert.assertEquals( Type.INTEGER, ValueUtils.fromObject( Integer.valueOf( 7 ) ).getType() );
        Value amount = ValueUtils.fromObject( new BigDecimal( "12.50" ) );
        Assert.assertEquals( Type.FLOAT, amount.getType() );
        Assert.assertEquals( 12.5, amount.doubleValue(), 0 );
        Timestamp stamp = new Timestamp( 1700000000000L );
        Value time = ValueUtils.fromObject( stamp );
        Assert.assertEquals( Type.DATETIME, time.getType() );
        Assert.assertEquals( stamp.getTime(), time.dateTimeValue().getTimeMillis() );
        Assert.assertTrue( ValueUtils.fromObject( Boolean.TRUE ).booleanValue() );
        try {
            ValueUtils.fromObject( new byte[] { 1 } );
            Assert.fail( "converted a byte array" );
        } catch ( UnsupportedValueTypeException expected ) {
            // expected
        }
    }

    @Test
    public void listsAreConvertedEntryByEntry() throws Exception
    {
        // With (byte) 0 passed, the mixed list comes back as STRING entries, so Integer 1 reads
        // "1".
        ValueList strings = ValueUtils.fromObject( Arrays.asList( 1, "x" ), (byte) 0 ).collectionValue();
        Assert.assertEquals( Type.STRING, strings.get( 0 ).getType() );
        Assert.assertEquals( "1", strings.get( 0 ).stringValue() );

        // A list field edited in the browser arrives as a JSON array.
        Value edited = JSONMaker.json2value( new JSONArray( "[\"3\", 4]" ), Type.COLLECTION, Type.INTEGER );
        ValueList numbers = edited.collectionValue();
        Assert.assertEquals( 2, numbers.size() );
        Assert.assertEquals( Type.INTEGER, numbers.get( 0 ).getType() );
        Assert.assertEquals( 3L, numbers.get( 0 ).longValue() );
        Assert.assertEquals( 4L, numbers.get( 1 ).longValue() );
    }

    @Test
    public void beanPropertiesGetTheirDeclaredType() throws Exception
    {
        // A primitive target class yields its boxed value, parsed from the text "42".
        Assert.assertEquals( Integer.valueOf( 42 ), ValueUtils.toObject( new Value( "42" ), int.class ) );
        // Uses compareTo because BigDecimal.equals also compares scale.
        Assert.assertEquals( 0, new BigDecimal( "2.5" ).compareTo( (BigDecimal) ValueUtils.toObject( new Value( 2.5 ), BigDecimal.class ) ) );
        ValueList list = new ValueList();
        list.add( new Value( 5L ) );
        list.add( new Value( "y" ) );
        // List.class yields a list of plain Java objects, Long 5 and String "y".
        Assert.assertEquals( Arrays.asList( 5L, "y" ), ValueUtils.toObject( new Value( list ), java.util.List.class ) );
        // A null INTEGER value converts to null.
        Assert.assertNull( ValueUtils.toObject( new Value( Type.INTEGER ), Long.class ) );
        try {
            ValueUtils.toObject( new Value( "a" ), StringBuilder.class );
            Assert.fail( "converted to StringBuilder" );
        } catch ( UnsupportedValueTypeException expected ) {
            // expected
        }
    }

}
