package com.cyteto.v20.document.util;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.PureDate;
import com.cyteto.v20.util.time.Time;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Conversions between Values and plain Java objects, and value comparison.
 */
public class ValueUtils {

	private ValueUtils() {
	}


	/**
	 * Converts a Java object to a Value of the matching type.
	 *
	 * @see #fromObject(Object, Byte)
	 */
	public static Value fromObject( Object object ) throws UnsupportedValueTypeException {
		return fromObject( object, null );
	}


	/**
	 * Converts a Java object to a Value of the matching type. Collections become collection values
	 * whose entries are converted one by one, and so do JSON arrays; with listEntryType, each entry
	 * is converted to that type. Null becomes an empty string value.
	 *
	 * @throws UnsupportedValueTypeException if the object has no Value counterpart
	 */
	public static Value fromObject( Object object, Byte listEntryType ) throws UnsupportedValueTypeException {
		if( object == null )
			return new Value( (String)null );
		if( object instanceof Value )
			return new Value( (Value)object );
		if( object instanceof String )
			return new Value( (String)object );
		if( object instanceof Boolean )
			return new Value( ( (Boolean)object ).booleanValue() );
		if( object instanceof Integer || object instanceof Long || object instanceof Short
				|| object instanceof Byte || object instanceof BigInteger )
			return new Value( ( (Number)object ).longValue() );
		if( object instanceof Number )
			return new Value( ( (Number)object ).doubleValue() );
		if( object instanceof Character )
			return new Value( object.toString() );
		if( object instanceof PureDate )
			return new Value( (PureDate)object );
		if( object instanceof Time )
			return new Value( (Time)object );
		if( object instanceof DateTime )
			return new Value( (DateTime)object );
		if( object instanceof Date )
			return new Value( (Date)object );
		if( object instanceof DocumentLink )
			return new Value( (DocumentLink)object );
		if( object instanceof Document )
			return new Value( (Document)object );
		if( object instanceof ValueList )
			return new Value( (ValueList)object );
		if( object instanceof JSONArray ) {
			// A list field as the browser sends it back.
			JSONArray array = (JSONArray)object;
			List<Object> entries = new ArrayList<Object>();
			for( int i = 0; i < array.length(); i++ ) {
				try {
					entries.add( array.get( i ) );
				} catch( JSONException ex ) {
					entries.add( null );
				}
			}
			object = entries;
		}
		if( object instanceof Collection || object instanceof Object[] ) {
			Collection<?> entries = object instanceof Collection ? (Collection<?>)object
					: java.util.Arrays.asList( (Object[])object );
			ValueList list = new ValueList();
			for( Object entry : entries ) {
				Value value = fromObject( entry, null );
				if( listEntryType != null )
					value.convertTo( listEntryType.byteValue() );
				list.add( value );
			}
			return new Value( list );
		}
		throw new UnsupportedValueTypeException( "Cannot convert " + object.getClass().getName() + " to a value" );
	}


	/**
	 * Converts a Value to an object of the given Java type. A null value gives null.
	 *
	 * @throws UnsupportedValueTypeException if the type has no Value counterpart
	 */
	public static Object toObject( Value value, Class<?> type ) throws UnsupportedValueTypeException {
		if( value == null || value.isNull() )
			return null;
		if( type == null || type == Object.class )
			return value.unbox();
		if( type == Value.class )
			return value;
		if( type == String.class )
			return value.stringValue();
		if( type == Boolean.class || type == boolean.class )
			return value.booleanValue();
		if( type == Long.class || type == long.class )
			return value.longValue();
		if( type == Integer.class || type == int.class )
			return value.intValue();
		if( type == Short.class || type == short.class )
			return (short)value.intValue();
		if( type == Byte.class || type == byte.class )
			return (byte)value.intValue();
		if( type == Double.class || type == double.class )
			return value.doubleValue();
		if( type == Float.class || type == float.class )
			return (float)value.doubleValue();
		if( type == BigDecimal.class )
			return new BigDecimal( value.doubleValue() );
		if( type == PureDate.class )
			return new PureDate( value.dateValue() );
		if( type == Time.class )
			return new Time( value.timeValue() );
		if( type == DateTime.class )
			return value.dateTimeValue();
		if( type == Date.class )
			return value.dateTimeValue().getTime();
		if( type == DocumentLink.class )
			return value.documentLinkValue();
		if( type == ValueList.class )
			return value.collectionValue();
		if( type == List.class || type == Collection.class ) {
			List<Object> result = new ArrayList<Object>();
			for( Value entry : value.collectionValue() )
				result.add( entry.unbox() );
			return result;
		}
		throw new UnsupportedValueTypeException( "Cannot convert a value to " + type.getName() );
	}


	/**
	 * Checks a value against another with the given Value comparator constant. A missing value
	 * matches nothing.
	 */
	public static boolean matchCondition( Value value, byte comparator, Value other, boolean caseSensitive ) {
		if( value == null )
			return false;
		return value.compareTo( comparator, other, caseSensitive );
	}

}
