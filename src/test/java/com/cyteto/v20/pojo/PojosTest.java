/*
 * Serializes test classes to JSON with Pojos and reads JSON back into them. Writing checks field
 * naming, order, exclusion and null handling; reading checks type conversion. Problem covers a
 * protocol class as it is sent, Order covers each annotation plus date, enum and collection
 * fields, and Position is the element type of a list. The last check shows that a null cannot be
 * written into a primitive field.
 */
package com.cyteto.v20.pojo;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Assert;
import org.junit.Test;

import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.document.util.UnsupportedValueTypeException;
import com.cyteto.v20.gui.gui5.protocol.Problem;

/**
 * The JSON the GUI5 protocol sends: public fields, or fields named by annotation, in their order,
 * null fields left out unless asked for, and read back into the same classes.
 */
public class PojosTest
{

    /**
     * Element type for Order.positions; readJson fills one from each object in the JSON array.
     */
    public static class Position
    {
        public String article;
        public int quantity;
    }

    /**
     * One field for each rule tested: ordering and renaming by annotation, a kept null, exclusion
     * by annotation or transient, and enum, date and collection types.
     */
    public static class Order
    {
        @FieldOrder( 2 )
        public String customer;
        /**
         * Though private, the field is written under the name "no" and placed first by its order
         * value 1.
         */
        @FieldOrder( 1 )
        @FieldName( "no" )
        private long number;
        @SubmitNulls
        public String remark;
        public String note;
        @Exclude
        public String secret = "x";
        public transient String cache = "y";
        public Severity state;
        public Date due;
        public List<Position> positions;
        public Set<String> tags;
        public Map<String, Integer> stock;
    }

    @Test
    public void problemIsSentWithoutItsEmptyFields() throws Exception
    {
        JSONObject json = new JSONObject( new Problem( "Name is missing", Severity.Warning ).toString() );
        Assert.assertEquals( "Name is missing", json.getString( "message" ) );
        Assert.assertEquals( "Warning", json.getString( "severity" ) );
        Assert.assertFalse( json.has( "ref" ) );
        Assert.assertFalse( json.has( "detailMessage" ) );
    }

    @Test
    public void annotatedFieldsAreNamedOrderedAndLeftOut() throws Exception
    {
        Order order = new Order();
        order.customer = "Miller";
        order.number = 7;
        order.state = Severity.Error;
        order.due = new Date( 1000L );

        JSONObject json = (JSONObject) Pojos.createJson( order );
        // Order value 1 puts "no" before "customer"; remark appears as null through SubmitNulls;
        // note and the unset collections are null and left out; secret and cache never appear.
        Assert.assertEquals( Arrays.asList( "no", "customer", "remark", "state", "due" ),
            Arrays.asList( JSONObject.getNames( json ) ) );
        Assert.assertTrue( json.isNull( "remark" ) );
        Assert.assertEquals( "Error", json.getString( "state" ) );
        // The date is written as its millisecond count, 1000.
        Assert.assertEquals( 1000L, ( (Number) json.get( "due" ) ).longValue() );
    }

    @Test
    public void jsonIsReadBackIntoTheFieldTypes() throws Exception
    {
        // The input also holds an unknown key and a repeated tag, to show that reading copes with
        // both.
        JSONObject json = new JSONObject( "{\"no\":42,\"customer\":\"Miller\",\"state\":\"Warning\",\"due\":1000,"
            + "\"positions\":[{\"article\":\"A1\",\"quantity\":3}],\"tags\":[\"b\",\"a\",\"b\"],"
            + "\"stock\":{\"A1\":5},\"unknown\":1}" );
        Order order = new Order();
        Pojos.readJson( json, order, null );

        Assert.assertEquals( 42L, order.number );
        Assert.assertEquals( "Miller", order.customer );
        Assert.assertEquals( Severity.Warning, order.state );
        Assert.assertEquals( new Date( 1000L ), order.due );
        Assert.assertEquals( "A1", order.positions.get( 0 ).article );
        Assert.assertEquals( 3, order.positions.get( 0 ).quantity );
        // The set receives the distinct tags a and b, and the repeated b collapses into one.
        Assert.assertEquals( new TreeSet<String>( Arrays.asList( "a", "b" ) ), order.tags );
        Assert.assertEquals( Integer.valueOf( 5 ), order.stock.get( "A1" ) );

        Position position = new Position();
        try {
            // quantity is an int, so a JSON null cannot be stored in it and readJson throws
            // UnsupportedValueTypeException.
            Pojos.readJson( new JSONObject( "{\"quantity\":null}" ), position, null );
            Assert.fail();
        } catch ( UnsupportedValueTypeException expected ) {
            // a number field cannot be null
        }
    }
}
