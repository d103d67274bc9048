/*
 * Holds one feature grant of a license: a name, an amount, an optional validity window and a note,
 * serialized by XStream as an Entry element. Values come either directly or from the Name, Amount,
 * Start, End and Note fields of a Document.
 */
package com.cyteto.v20.license;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleFastIdGenerator;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

@XStreamAlias( "Entry" )
public class LicenseEntry {

	/**
	 * Shared by all instances, so every entry built through the constructors draws its id from one
	 * generator.
	 */
	private static SimpleFastIdGenerator ids = new SimpleFastIdGenerator();

	@XStreamOmitField
	private String id;

	@XStreamAlias( "Name" )
	private String name;

	@XStreamAlias( "Amount" )
	private int amount;

	@XStreamAlias( "Start" )
	private DateTimeAdapter start;

	@XStreamAlias( "End" )
	private DateTimeAdapter end;

	/**
	 * Marked as omitted, so XStream neither writes nor reads the note despite the alias.
	 */
	@XStreamOmitField
	@XStreamAlias( "Note" )
	private String note;

	public LicenseEntry( String name, int amount, DateTime start, DateTime end, String note ) {
		id = ids.newId();
		this.name = name;
		this.amount = amount;
		// Null dates stay null so getStart and getEnd can report an open-ended window as null.
		this.start = start == null ? null : new DateTimeAdapter( start );
		this.end = end == null ? null : new DateTimeAdapter( end );
		this.note = note;
	}


	public LicenseEntry( Document feature ) {
		this(
			feature.stringValue( "Name" ),
			feature.intValue( "Amount" ),
			feature.dateValue( "Start" ),
			feature.dateValue( "End" ),
			feature.stringValue( "Note" )
		);
	}


	public String getId() {
		return id;
	}


	public String getName() {
		return name;
	}


	public int getAmount() {
		return amount;
	}


	public DateTime getStart() {
		return start == null ? null : start.getDateTime();
	}


	public DateTime getEnd() {
		return end == null ? null : end.getDateTime();
	}


	public String getNote() {
		return note;
	}
}
