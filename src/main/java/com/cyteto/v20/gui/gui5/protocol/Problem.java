/*
 * Carries one problem report to the GUI client: a message, optional detail text, a severity, an
 * optional target ref, a name and two captions. The five-argument constructor does the real work.
 * It joins an optional text and an optional throwable's description into one HTML message
 * separated by "<br>", and stores the escaped stack trace as detail. The other constructors
 * delegate to it with Severity.Error, or with a severity mapped from a log entry's level.
 * createMessage turns the problem into a dialog Message, and toString serializes the object to
 * JSON through Pojos.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.gui.dialog.DisplayDuration;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.pojo.Pojos;
import com.cyteto.v20.util.HtmlUtils;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.exception.ExceptionUtils;

public class Problem {
	
	public Gui5Ref ref;
	public String message;
	public String detailMessage;
	public Severity severity;
	public String name;
	
	public String problemFieldCaption;
	public String problemViewCaption;
	
	
	public Problem() {
	}
	
	
	public Problem(
		String message, Severity severity
	) {
		setSeverity( severity );
		this.message = message;
	}
	
	
	public Problem(
		String message,
		Gui5Ref ref, 
		Severity severity
	) {
		setSeverity( severity );
		this.message = message;
		this.ref = ref;
	}


	public Problem(
		String message, 
		Throwable ex,
		Translator translator
	) {
		this( message, ex, null, translator, Severity.Error );
	}
	
	
	public Problem(
		String message, 
		Throwable ex,
		Gui5Ref ref,
		Translator translator
	) {
		this( message, ex, ref, translator, Severity.Error );
	}
	
	
	public Problem( 
		Throwable ex,
		Translator translator
	) {
		this( null, ex, null, translator, Severity.Error );
	}
	
	
	public Problem( 
		Throwable ex,
		Gui5Ref ref,
		Translator translator
	) {
		this( null, ex, ref, translator, Severity.Error );
	}

	
	public Problem(
		final String message, 
		final Throwable ex, 
		final Gui5Ref ref,
		final Translator translator,
		final Severity severity
	) {
		this.ref = ref;
		setSeverity( severity );
		
		// Entries added below are joined with "<br>", so text and exception description appear as
		// separate lines in one message.
		StringList messageList = new StringList( "<br>" );
		
		if ( message != null ) {
			// Newlines become "<br>" before the whitelisting escape runs, so the break tags pass
			// through that filter together with the text.
			String msg = StringUtils.replace( message, "\n", "<br>" );
			msg = HtmlUtils.escapeXssWhitelisted( msg );
			messageList.add( msg );
		}
		
		if ( ex != null ) {
			// The description is localized through the translator and then gets the same newline
			// and escaping treatment as the plain text.
			String description = ExceptionUtils.describe( ex ).toString( translator );
			description = description.replace( "\n", "<br>" );
			description = HtmlUtils.escapeXssWhitelisted( description );
			messageList.add( description );
			
			Throwable rootCause = ExceptionUtils.findRootCause( ex );
			// Detail holds the full stack trace of ex. When the root cause is a different
			// throwable, its trace is placed first with a blank line between, so the deepest cause
			// is read first.
			detailMessage = ExceptionUtils.getStackTrace( ex );

			if ( rootCause != null && rootCause != ex ) {
				// prepend
				detailMessage = ExceptionUtils.getStackTrace( rootCause ) + "\n\n" + detailMessage;
			}
			// Detail is escaped with the non-whitelisting escapeXss, and its newlines are kept as
			// "\n" instead of being turned into "<br>".
			detailMessage = HtmlUtils.escapeXss( detailMessage );
		}
		
		this.message = messageList.toString();
	}


	public Problem( LogMessage entry, Application app, Gui5Ref ref ) {
		// A log entry without a message passes "" rather than null, so an empty text entry still
		// goes into the message list, ahead of any exception description.
		this(
			entry.getMessage() == null ? "" : entry.getMessage().toString( app ), 
			entry.getException(), 
			ref, 
			app,
			Severity.forLogLevel( entry.getLevel() )
		);
	}
	
	
	/**
	 * Converts the byte through Severity.fromByte and stores the result through the Severity
	 * overload.
	 */
	public void setSeverity( byte severity ) {
		setSeverity( Severity.fromByte(severity) );
	}
	
	
	public void setSeverity( Severity severity ) {
		if ( severity == null ) {
			this.severity = null;
		}
		else {
			this.severity = severity;
		}
	}
	
	
	@Override
	public String toString() {
		return Pojos.createJson( this ).toString();
	}


	/**
	 * When name is set it is appended after a colon, e.g. message "Invalid value" with name
	 * "amount" gives "Invalid value: amount". The dialog always uses DisplayDuration.LONG.
	 */
	public Message createMessage() {
		String result = message;
		if ( name != null ) {
			result += ": " + name;
		}
		return new Message( severity, result, DisplayDuration.LONG );
	}


	public String getProblemFieldCaption() {
		return problemFieldCaption;
	}


	public void setProblemFieldCaption( String problemFieldCaption ) {
		this.problemFieldCaption = problemFieldCaption;
	}


	public String getProblemViewCaption() {
		return problemViewCaption;
	}


	public void setProblemViewCaption( String problemViewCaption ) {
		this.problemViewCaption = problemViewCaption;
	}
	
}
