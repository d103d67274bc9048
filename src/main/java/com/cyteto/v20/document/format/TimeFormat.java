/*
 * Formats and parses time-of-day values, treating text that starts with "24" as an end-of-day time
 * kept as the string "24".
 */
package com.cyteto.v20.document.format;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueFormat;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.DateTime;

public class TimeFormat implements ValueFormat {
	
	
	private boolean showSeconds;
	
	
	public TimeFormat() {
		this( false );
	}
	
	
	public TimeFormat( boolean showSeconds ) {
		this.showSeconds = showSeconds;
	}


	/**
	 * A stored string beginning with "24" skips time conversion and prints as 24:00, or as
	 * 24:00:00 with seconds.
	 */
	@Override
	public String format( Translator translator, Value value ) {
		if ( J.isNull( value) ) {
			return "";
		}
		else if ( value.stringValue().startsWith( "24" ) ) {
			if ( showSeconds ) {
				return "24:00:00";
			}
			else {
				return "24:00";
			}
		}
		else {
			return value.timeValue().getManualDateTimeString( false, true, showSeconds );
		}
	}


	@Override
	public Value parse( Translator translator, String userInput, int gridRow ) {
		if ( !J.isEmpty( userInput ) ) {
			if ( userInput.startsWith( "24" ) ) {
				return new Value( "24" );
			}
			else {
				// Input DateTime cannot parse is swallowed and, like empty input, ends in the
				// Value built from type byte 6 alone.
				try {
					return new Value( new DateTime( userInput ), (byte) 6 );
				}
				catch ( Exception e ) {
				}
			}
		}
		return new Value( (byte) 6 );
	}


	@Override
	public boolean showDocumentTypes() {
		return false;
	}

}
