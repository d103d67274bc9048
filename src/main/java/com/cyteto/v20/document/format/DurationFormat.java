package com.cyteto.v20.document.format;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.locale.Translator;

/**
 * Formats a duration, stored as a number of hours, as hours and minutes ("7:30"), and reads such
 * text or a plain number of hours back.
 */
public class DurationFormat implements ValueFormat {


	@Override
	public String format( Translator translator, Value value ) {
		if ( J.isNull( value ) ) {
			return "";
		}
		double hours = value.doubleValue();
		String sign = hours < 0 ? "-" : "";
		long minutes = Math.round( Math.abs( hours ) * 60.0 );
		long minutePart = minutes % 60;
		return sign + ( minutes / 60 ) + ":" + ( minutePart < 10 ? "0" : "" ) + minutePart;
	}


	/**
	 * "h:mm" or a number of hours; empty or unreadable input gives an empty value.
	 */
	@Override
	public Value parse( Translator translator, String userInput, int gridRow ) {
		if ( !J.isEmpty( userInput ) ) {
			String text = userInput.trim();
			boolean negative = text.startsWith( "-" );
			if ( negative ) {
				text = text.substring( 1 );
			}
			try {
				double hours;
				int colon = text.indexOf( ':' );
				if ( colon != -1 ) {
					hours = Long.parseLong( text.substring( 0, colon ) ) + Long.parseLong( text.substring( colon + 1 ) ) / 60.0;
				}
				else {
					hours = Double.parseDouble( text.replace( ',', '.' ) );
				}
				return new Value( negative ? -hours : hours );
			}
			catch ( NumberFormatException e ) {
			}
		}
		return new Value( (byte) 2 );
	}


	@Override
	public boolean showDocumentTypes() {
		return false;
	}

}
