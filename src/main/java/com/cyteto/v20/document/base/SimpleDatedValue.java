package com.cyteto.v20.document.base;

import com.cyteto.v20.document.DatedValue;
import com.cyteto.v20.document.Value;

import java.io.Serializable;
import java.util.Date;

/**
 * A value together with the time it was computed; a null timestamp marks a value that does not
 * age.
 */
public class SimpleDatedValue implements DatedValue, Serializable {

	private static final long serialVersionUID = 1L;

	private final Value value;
	private final Date timestamp;


	public SimpleDatedValue( Value value, Date timestamp ) {
		this.value = value;
		this.timestamp = timestamp;
	}


	/**
	 * Takes over value and timestamp of another dated value.
	 */
	public SimpleDatedValue( DatedValue datedValue ) {
		this( datedValue.getValue(), datedValue.getTimestamp() );
	}


	@Override
	public Value getValue() {
		return value;
	}

	@Override
	public Date getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return timestamp == null ? String.valueOf( value ) : value + " (" + timestamp + ")";
	}

}
