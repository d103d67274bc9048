/*
 * Wraps formatting failures in the application's localized exception type. Each constructor either
 * passes a LocalizedString on as given or builds one under the "Error" key. A plain string becomes
 * the text of that LocalizedString. With no message, "Formatting problem" is used, and a root
 * cause, when given, goes to the parent.
 */
package com.cyteto.v20.format;

import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.locale.LocalizedString;

public class FormatterException extends BsmException {

    private static final long serialVersionUID = 1L;

    public FormatterException() {
        super( new LocalizedString( "Error", "Formatting problem" ) );
    }

    public FormatterException( LocalizedString _message ) {
        super( _message );
    }

    public FormatterException( String _message ) {
        super( new LocalizedString( "Error", _message ) );
    }

    public FormatterException( Throwable _rootCause ) {
        super( _rootCause, new LocalizedString( "Error", "Formatting problem" ) );
    }

    public FormatterException( Throwable _rootCause, LocalizedString _message ) {
        super( _rootCause, _message );
    }

    public FormatterException( Throwable _rootCause, String _message ) {
        super( _rootCause, new LocalizedString( "Error", _message ) );
    }

}
