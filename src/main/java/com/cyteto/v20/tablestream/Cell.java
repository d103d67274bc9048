/*
 * Holds one typed value, fixed by the constructor overload, with an optional caption and lazily
 * created string properties. Each typed getter returns the value only when the stored type
 * matches, while getString works for any type. compareTo puts null values first and compares
 * same-typed numbers, booleans and date or time values by their natural order. It compares every
 * other pairing by case-insensitive text.
 */
package com.cyteto.v20.tablestream;

import com.cyteto.v20.commons.datetime.SimpleDate;
import com.cyteto.v20.commons.datetime.SimpleDateTime;
import com.cyteto.v20.commons.datetime.SimpleTime;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One cell of a table stream: a plain value of one ValueType (or null), an optional caption and
 * string properties. Cells compare by value, a null value first.
 */
public class Cell
			implements Serializable, Comparable<Cell>
{

	private static final long serialVersionUID = 1L;

	private ValueType type;
	private Object value;
	private String caption;
	private Map<String, String> properties;


	public Cell( String value ) {
		this( ValueType.STRING, value );
	}


	public Cell( List<String> value ) {
		// The list is copied into a SimpleList, so later changes to the caller's list do not reach
		// the cell; a null list stays null but the type is still LIST.
		this( ValueType.LIST, value == null ? null : new SimpleList( value ) );
	}


	public Cell( Integer value ) {
		this( ValueType.INTEGER, value );
	}


	public Cell( Double value ) {
		this( ValueType.DOUBLE, value );
	}


	public Cell( Boolean value ) {
		this( ValueType.BOOLEAN, value );
	}


	public Cell( SimpleDate value ) {
		this( ValueType.DATE, value );
	}


	public Cell( SimpleTime value ) {
		this( ValueType.TIME, value );
	}


	public Cell( SimpleDateTime value ) {
		this( ValueType.DATETIME, value );
	}


	/**
	 * Every public constructor pairs a ValueType with a value of the matching class, so the casts
	 * in the getters and in compareTo hold.
	 */
	private Cell( ValueType type, Object value ) {
		this.type = type;
		this.value = value;
	}


	/**
	 * The value as text: a string cell's value, or any other value's string form.
	 */
	public String getString() {
		// A list gives its bracketed form, e.g. "[a, b]".
		return value == null ? null : value.toString();
	}


	public SimpleList getList() {
		// A type mismatch gives null rather than a ClassCastException, e.g. new
		// Cell(5).getDouble() is null.
		return type == ValueType.LIST ? (SimpleList) value : null;
	}


	public Integer getInt() {
		return type == ValueType.INTEGER ? (Integer) value : null;
	}


	public Double getDouble() {
		return type == ValueType.DOUBLE ? (Double) value : null;
	}


	public Boolean getBoolean() {
		return type == ValueType.BOOLEAN ? (Boolean) value : null;
	}


	public SimpleDate getDate() {
		return type == ValueType.DATE ? (SimpleDate) value : null;
	}


	public SimpleTime getTime() {
		return type == ValueType.TIME ? (SimpleTime) value : null;
	}


	public SimpleDateTime getDatetime() {
		return type == ValueType.DATETIME ? (SimpleDateTime) value : null;
	}


	public String getCaption() {
		return caption;
	}


	public void setCaption( String caption ) {
		this.caption = caption;
	}


	public String getProperty( String name ) {
		// Null until the first setProperty call creates the map.
		return properties == null ? null : properties.get( name );
	}


	public void setProperty( String name, String value ) {
		if( properties == null ) {
			properties = new HashMap<>();
		}
		properties.put( name, value );
	}


	/**
	 * Numbers compare numerically, dates and times by time, booleans false first, strings and
	 * lists case-insensitively by text. Cells of different types compare by their text.
	 */
	@Override
	public int compareTo( Cell other ) {
		if( value == null || other.value == null ) {
			// null against 3 gives -1, 3 against null gives 1, and two nulls give 0.
			return value == null ? ( other.value == null ? 0 : -1 ) : 1;
		}
		// Mixed types fall through to text, e.g. INTEGER 10 against STRING "9" compares "10" with
		// "9" and sorts 10 first.
		if( type == other.type ) {
			switch( type ) {
			case INTEGER:
				return ( (Integer) value ).compareTo( (Integer) other.value );
			case DOUBLE:
				return ( (Double) value ).compareTo( (Double) other.value );
			case BOOLEAN:
				return ( (Boolean) value ).compareTo( (Boolean) other.value );
			case DATE:
			case TIME:
			case DATETIME:
				// Long.compare avoids the overflow that subtracting two millisecond values could
				// cause.
				return Long.compare( millis(), other.millis() );
			default:
				break;
			}
		}
		return getString().compareToIgnoreCase( other.getString() );
	}


	private long millis() {
		// A fresh Calendar per call keeps calls independent of one another.
		Calendar calendar = Calendar.getInstance();
		if( value instanceof SimpleDate ) return ( (SimpleDate) value ).toDate( calendar ).getTime();
		if( value instanceof SimpleTime ) return ( (SimpleTime) value ).toDate( calendar ).getTime();
		return ( (SimpleDateTime) value ).toDate( calendar ).getTime();
	}

}
