/*
 * Immutable record of one field change: its time, an ordering number, the user, the field name and
 * type, and the old and new values. The constructor builds two derived keys. A comparable of time
 * and order drives sorting, and a key of time, order, user and field drives equals and hashCode.
 */
package com.cyteto.v20.history.report;

import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.util.CompoundComparable;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.time.LocalDateTime;

/**
 * Row of a history report.
 */
public class HistoryReportRow implements Comparable<HistoryReportRow> {

	private final LocalDateTime time;
	private final int order;
	private final int user;
	private final String field;
	private final byte fieldType;
	private final Value oldValue;
	private final Value newValue;
	
	/**
	 * Sort key: rows are ordered by time, then by order.
	 */
	final CompoundComparable comparable;
	/**
	 * Identity key. HistoryTransaction also takes the key of its first row as its own.
	 */
	final SimpleCompoundKey key;
	
	
	/**
	 * Constructor.
	 * @param time Time.
	 * @param order Order, if multiple changes for same time and user.
	 * @param user User.
	 * @param field Field.
	 * @param fieldType Field type.
	 * @param oldValue Old value.
	 * @param newValue New value.
	 */
	public HistoryReportRow( LocalDateTime time, int order, int user, String field, 
			byte fieldType, Value oldValue, Value newValue, DocumentField documentField ) {
		
		this.time = time;
		this.order = order;
		this.user = user;
		this.field = field;
		this.fieldType = fieldType;
		this.oldValue = oldValue;
		this.newValue = newValue;
		
		this.comparable = new SimpleCompoundComparable( time, order );
		this.key = new SimpleCompoundKey( time, order, user, field );
		
	}
	
	
	/**
	 * Compares only time and order. HistoryTransaction keeps rows in a TreeSet, which uses this
	 * method, so two rows with equal time and order count as one element there even if their
	 * fields differ.
	 */
	@Override
	public int compareTo( HistoryReportRow o ) {
		
		return comparable.compareTo( o.comparable );
		
	}

	@Override
	public int hashCode() {
		
		return key.hashCode();
		
	}

	@Override
	public boolean equals( Object o ) {
		
		if( o instanceof HistoryReportRow ) {
			return key.equals( ((HistoryReportRow) o).key );
		} else {
			return false;
		}
		
	}


	public LocalDateTime getTime() {
		return time;
	}


	public int getOrder() {
		return order;
	}


	public int getUser() {
		return user;
	}


	public String getField() {
		return field;
	}


	public byte getFieldType() {
		return fieldType;
	}


	public Value getOldValue() {
		return oldValue;
	}


	public Value getNewValue() {
		return newValue;
	}
	
	
	public SimpleCompoundKey getKey() {
		
		return key;
		
	}
	
}
