package com.cyteto.v20.mail.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MailtoUrl {

	private List< String > recipients;
	private String subject;
	private String body;

	private MailtoUrl( List< String > recipients ) {

		super();
		this.recipients = new ArrayList<>( recipients );

	}

	/**
	 * Creates a new MailtoUrl instance.
	 *
	 * @param recipients Main recipients
	 * @return The MailtoUrl object or null if recipients is empty.
	 */

	public static MailtoUrl of( List< String > recipients ) {

		MailtoUrl result = null;

		if ( !recipients.isEmpty() ) {
			result = new MailtoUrl( recipients );
		}

		return result;
	}

	/**
	 * Creates a new MailtoUrl instance.
	 *
	 * @param recipients Main recipients
	 * @return The MailtoUrl object.
	 */

	public static MailtoUrl of( String... recipients ) {

		return MailtoUrl.of( Arrays.asList( recipients ) );

	}

	/**
	 * Generates the mailto String
	 *
	 * @return the mailto String.
	 */

	public String generate() {

		StringBuilder result = new StringBuilder();

		result.append( "mailto:" );
		Iterator< String > recipient = recipients.iterator();
		result.append( recipient.next() );
		while ( recipient.hasNext() ) {
			result.append( "," )
			.append( recipient.next().trim() );
		}

		String delimiter = "?";

		delimiter = append( result, "subject", getSubject(), delimiter );
		append( result, "body", getBody(), delimiter );

		return result.toString();
	}

	private String append( StringBuilder builder, String hfield, String hvalue, String delimiter ) {

		if ( hvalue != null && !hvalue.isEmpty() ) {
			builder.append( delimiter )
			.append( hfield )
			.append( "=" )
			.append( hvalue );
			delimiter = "&";
		}

		return delimiter;

	}

	public String getSubject() {

		return subject;

	}

	public void setSubject( String subject ) {

		this.subject = escape( subject );

	}

	public String getBody() {

		return body;

	}

	public void setBody( String body ) {

		this.body = escape( body );

	}

	private String escape( String hfvalue ) {

		// Percent-encodes spaces, line breaks and characters reserved in the mailto syntax.

		hfvalue = hfvalue.replaceAll( " ", "%20" );

		hfvalue = hfvalue.replaceAll( "\n", "%0A" );
		hfvalue = hfvalue.replaceAll( "\r", "%0D" );

		hfvalue = hfvalue.replaceAll( "/", "%2F" );
		hfvalue = hfvalue.replaceAll( ":", "%3A" );
		hfvalue = hfvalue.replaceAll( "\\?", "%3F" );
		hfvalue = hfvalue.replaceAll( "=", "%3D" );
		hfvalue = hfvalue.replaceAll( "&", "%26" );

		return hfvalue;

	}

}
