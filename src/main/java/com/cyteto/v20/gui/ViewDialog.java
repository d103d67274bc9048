package com.cyteto.v20.gui;

import com.cyteto.bsm.api.document.SubType;
import com.cyteto.v20.J;
import com.cyteto.v20.action.SimpleCallback;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.dialog.DisplayDuration;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.exception.ExceptionUtils;

/**
 * A dialog that can be attached to a view. The dialog will be shown when the view
 * is displayed on the screen.
 * The dialog can be either a simple message or a question. Optionally, it can
 * request a value as input.
 */
public class ViewDialog {

    public static final String YES = "YES";
    public static final String NO = "NO";
    /**
     * Severity codes. toByte and fromByte map LogLevel onto these, and any other level or code
     * falls back to INFO.
     */
    public static final byte INFO = 0;
    public static final byte WARNING = 1;
    public static final byte ERROR = 2;
    
    /**
     * Dialog where the user can enter arbitrary data. The entered value is send
     * back to the server in the value field of the ValueDialog instance.
     */
    public static final byte INPUT = 3;
    
    /**
     * A yes/no confirmation dialog. The answer yes/no is send to the server in
     * the value field of the ValueDialog instance.
     */
    public static final byte CONFIRM = 4;

    public static final String MORE_INFORMATION = "MORE_INFORMATION";
    public static final String DISCARD = "DISCARD";
    public static final String CANCEL = "CANCEL";

    public byte type;
    public String message;
    public boolean horizontalOptions = true;
    
    /**
     * Possible options (in case of confirm dialog). There are captions contained
     * in the translation system under the root 'System' that allow a translation
     * of frequent expressions like 'Yes' and 'No'
     */
    public String[] options;
    
    /**
     * The option captions as entered by the user. Can be null.
     */
    public String[] captions;
    
    private Value value;
    private String action;
    public boolean secret = false;
    /**
     * Flag only; nothing in this class sets it.
     */
    private boolean hasBeenShown = false;
    private SubType subType;


    /**
     * Create a message
     *
     * @param type    The type
     * @param message The message text
     */
    public ViewDialog( byte type, String message, String action ) {
        this.type = type;
        this.message = message;
        this.action = action;
        // Input dialogs start with a Value of byte 0, so a later setValue updates it in place
        // instead of creating one.
        if ( type == INPUT ) {
            this.value = new Value( ( byte ) 0 );
        }
    }


    /**
     * Create an input dialog
     * @param message The message of the dialog
     * @param action The action to trigger
     * @param value The value.
     */
    public ViewDialog( String message, String action, Value value ) {
        // Value may be null here; setValue then creates one from the first string it gets.
        this.type = INPUT;
        this.message = message;
        this.value = value;
        this.action = action;
    }
    
    public ViewDialog( String message, String action, Value value, SubType subType ) {
        this.type = INPUT;
        this.message = message;
        this.value = value;
        this.action = action;
        this.subType = subType;
    }


    /**
     * Create an input dialog
     * @param message The message of the dialog
     * @param action The action to trigger
     * @param value The value.
     * @param secret Whether to hide the value in case the user enters a value 
     */
    public ViewDialog(String message, String action, Value value, boolean secret ) {
        this.type = INPUT;
        this.message = message;
        this.value = value;
        this.action = action;
        this.secret = secret;
    }
    
    /**
     * Create a message
     *
     * @param type     The type
     * @param message  The message text
     * @param options    the message options
     * @param captions the caption of the options
     */
    public ViewDialog( byte type, String message, String action, String[] options, 
            String[] captions ) {
        this.type = type;
        this.message = message;
        this.options = options;
        this.captions = captions;
        this.action = action;
        if ( type == INPUT ) {
            this.value = new Value( ( byte ) 0 );
        }
    }


    /**
     * Create a message
     *
     * @param type     The type
     * @param message  The message text
     * @param options    the message options
     * @param captions the captiosn of the options
     * @param horizontalOptions true to show options horizontally, false to show vertically
     */
    public ViewDialog( byte type, String message, String action, String[] options, 
            String[] captions, boolean horizontalOptions ) {
        this.type = type;
        this.message = message;
        this.options = options;
        this.captions = captions;
        this.action = action;
        this.horizontalOptions = horizontalOptions;
        if ( type == INPUT ) {
            this.value = new Value( ( byte ) 0 );
        }
    }
    
    /**
     * Conveniently convert a message and localise it
     * @param me The localised message
     */
    public ViewDialog( Application application, Message me ) {
        // The action is null and the message is resolved to text for the application at
        // construction time. The display duration is set after delegation because no constructor
        // takes it.
        this( Severity.toByte( me.getSeverity() ), me.getMessage().toString( application ), null );
        this.displayDuration = me.getDisplayDuration();
    }

    
    public void setValue( String value ) {
        if ( this.value == null ) {
            this.value = Value.create( value );
        }
        else {
            this.value.setValue( value );
        }
    }

    public Value getValue() {
        // With captions, the stored value is read as an option index and turned into that
        // caption's text. Example: value "BSMINDEX_1" with captions {"Yes","No"} returns "No". A
        // null value stays null.
        if ( captions != null ) {
            if ( value == null ) {
                return null;
            }
            int index = getIndex();
            // Out-of-range indexes, including -1 for no selection, give a Value of byte 0, not
            // null.
            if ( index < 0 || index >= captions.length ) {
                return new Value( ( byte ) 0 );
            }
            else {
                return new Value( captions[index] );
            }
        }
        return value;
    }
    
    /**
     * Get the index (only for SELECTION dialogs)
     * @return The index of the selection 
     */
    public int getIndex() {
        // Accepts both the prefixed form "BSMINDEX_<n>" and a plain number; "BSMINDEX_-1" means
        // nothing is selected.
        if ( J.isNull( value ) || value.stringValue().equals( "BSMINDEX_-1" ) ) {
            return -1;
        }
        else {
            if ( value.stringValue().startsWith( "BSMINDEX_" ) ) {
                // Side effect: the prefixed value is replaced by its stripped form, so
                // "BSMINDEX_2" becomes "2" and later calls parse the plain number.
                value = new Value( J.after( value.stringValue(), "BSMINDEX_" ) );
            }
            return value.intValue();
        }
    }


    /**
     * Option arrays hold the identifiers and caption arrays hold the display text. Pass both in
     * the same length and order, because getValue indexes captions by the selected option's index.
     */
    public static String[] yesNoOptions() {
        String[] result = new String[2];
        result[0] = "Yes";
        result[1] = "No";
        return result;
    }


    /**
     * Captions come from the System root of the translation system, in the same order as
     * yesNoOptions.
     */
    public static String[] yesNoCaptions(Application application) {
        String[] result = new String[2];
        result[0] = Loc.system( YES ).toString( application );
        result[1] = Loc.system( NO ).toString( application );
        return result;
    }
    
    public static String[] okCancelOptions() {
        String[] result = new String[2];
        result[0] = "Ok";
        result[1] = "Cancel";
        return result;
    }


    public static String[] okCancelCaptions(  Application application ) {
        String[] result = new String[2];
        result[0] = Loc.system( "OK" ).toString( application );
        result[1] = Loc.system( "CANCEL" ).toString( application );
        return result;
    }
    
    public static String[] discardCancelOptions() {
        String[] result = new String[2];
        result[0] = "Discard";
        result[1] = "Cancel";
        return result;
    }


    public static String[] discardCancelCaptions(Translator translator) {
        String[] result = new String[2];
        result[0] = translator.getCaption( "System", DISCARD );
        result[1] = translator.getCaption( "System", CANCEL );
        return result;
    }


    public static String[] yesNoMoreOptions() {
        String[] result = new String[3];
        result[0] = "Yes";
        result[1] = "No";
        result[2] = "More";
        return result;
    }


    public static String[] yesNoMoreCaptions(Translator translator) {
        String[] result = new String[3];
        result[0] = translator.getCaption( "System", YES );
        result[1] = translator.getCaption( "System", NO );
        result[2] = translator.getCaption( "System", "More information" );
        return result;
    }


    public boolean getHasBeenShown() {
        return hasBeenShown;
    }


    public void setHasBeenShown( boolean value ) {
        this.hasBeenShown = value;
    }


    /**
     * Default prefix is "Option."; callers can replace it per dialog.
     */
    private String optionPrefix = "Option.";


    public String getOptionPrefix() {
        return optionPrefix;
    }


    public void setOptionPrefix( String optionPrefix ) {
        this.optionPrefix = optionPrefix;
    }

    public String getAction() {
    	return action;
    }
    
    public String getMessage() {
    	return message;
    }
    

    private View view;


    /**
     * The master view of this dialog, if any
     *
     * @return a view, or null if the dialog is not associated with a master
     * view
     */
    public View getView() {
        return view;
    }


    public void setView( View value ) {
        this.view = value;
    }


    private SimpleCallback callback;


    public SimpleCallback getCallback() {
        return callback;
    }


    public void setCallback( SimpleCallback value ) {
        this.callback = value;
    }


    private boolean useDefaultOkCancelIcons = true;


    public boolean getUseDefaultOkCancelIcons() {
        return useDefaultOkCancelIcons;
    }


    public void setUseDefaultOkCancelIcons( boolean value ) {
        this.useDefaultOkCancelIcons = value;
    }


    /**
     * Routes the dialog answer: "CONFIRM" calls confirmCallback and CANCEL calls cancelCallback,
     * each with an empty string. Other answers, and callbacks that are null, are ignored.
     */
    private static class ConfirmCancelCallback implements SimpleCallback {

        private SimpleCallback confirmCallback;
        private SimpleCallback cancelCallback;


        public ConfirmCancelCallback( SimpleCallback confirmCallback, 
                SimpleCallback cancelCallback ) {
            this.confirmCallback = confirmCallback;
            this.cancelCallback = cancelCallback;
        }


        @Override
        public void callback( String value ) {
            if ( confirmCallback != null ) {
                if ( StringUtils.equal( value, "CONFIRM", true, true, false ) ) {
                    confirmCallback.callback( "" );
                }
            }
            if ( cancelCallback != null ) {
                if ( StringUtils.equal( value, CANCEL, true, true, false ) ) {
                    cancelCallback.callback( "" );
                }
            }
        }

    }


    public static ViewDialog pleaseConfirm( String message,
            String confirmOptionCaption, String cancelOptionCaption,
            SimpleCallback confirmCallback, SimpleCallback cancelCallback ) {
        // Option identifiers are fixed to "CONFIRM" and CANCEL so they match the strings
        // ConfirmCancelCallback tests. Only the captions come from the caller.
        ViewDialog result = new ViewDialog(
                ViewDialog.CONFIRM,
                message,
                null,
                new String[]{ "CONFIRM", ViewDialog.CANCEL },
                new String[]{ confirmOptionCaption, cancelOptionCaption } );
        result.setCallback( new ConfirmCancelCallback( confirmCallback, 
                cancelCallback ) );
        // Default OK/Cancel icons are switched off for this dialog.
        result.setUseDefaultOkCancelIcons( false );

        return result;
    }
    
    public SubType getSubType() {
    	return subType;
    }
    
    /**
     * Get the byte representation of the severity
     * @param severity The severity
     * @return A byte representation
     */
    public static byte toByte( LogLevel severity ) {
    	// Every level other than WARNING and ERROR, including null, maps to INFO.
    	if ( severity == LogLevel.WARNING ) {
    		return WARNING;
    	}
    	else if ( severity == LogLevel.ERROR ) {
    		return ERROR;
    	}
    	else {
    		return INFO; // Most simple 
    	}
    }
    
    /**
     * Get the severity from its byte representation 
     * @param type The byte representation
     * @return The severity
     */
    public static LogLevel fromByte( byte type ) {
    	// Every code other than WARNING and ERROR maps to INFO, including INPUT and CONFIRM.
    	if ( type == WARNING ) {
    		return LogLevel.WARNING;
    	}
    	else if ( type == ERROR ) {
    		return LogLevel.ERROR;
    	}
    	else {
    		return LogLevel.INFO; // Most simple 
    	}
    }
    
    private DisplayDuration displayDuration = DisplayDuration.MANUAL;
    
    /**
     * Get the display duration
     * @return The duration, defaults to 'MANUAL'
     */
    public DisplayDuration getDisplayDuration() {
    	return displayDuration;
    }
    
    /**
     * Set the display duration
     * @param displayDuration The display duration
     */
    public void setDisplayDuration( DisplayDuration displayDuration ) {
    	this.displayDuration = displayDuration;
    }
    
    public Message createMessage() {
    	// The text is wrapped as untranslated, so it is shown exactly as stored.
    	return new Message( Severity.fromByte( type ), Loc.untranslated( message ), displayDuration );
    }
    
    private boolean showButtonsAsText = true;
    
    public void setShowButtonsAsText( boolean value ) {
    	this.showButtonsAsText = value;
    }
    
    public boolean getShowButtonsAsText() {
    	return showButtonsAsText;
    }
    
    private Throwable exception;
    
    public Throwable getException() {
    	return exception;
    }
    
    public void setException( Throwable value ) {
    	this.exception = value;
    }

    /**
     * Show the details exception page.
     * The detail page will show the root cause of the exception on top, followed 
     * by the full stacktrace head
     * @param application The application
     */
    public void showDetails( Application application ) {
    	if ( exception != null ) {
	    	View view = new View( application );
	    	Document d = view.getDocument();
	    	Throwable rootCause = ExceptionUtils.findRootCause( exception );
	    	String text = ExceptionUtils.getStackTrace( exception );
	    	// The root cause trace goes first, separated from the full trace by a blank line, and
	    	// only when it is a different throwable.
	    	if ( rootCause != null && rootCause != exception ) {
	    		text = ExceptionUtils.getStackTrace( rootCause ) + "\n\n" + text;
	    	}
	    	d.addValue( "Exception", new Value( text ) );
	    	// Shown in a text area 200 columns wide and 20 rows high.
	    	d.setProperty( "Exception", "TextColumns", 200 );
	    	d.setProperty( "Exception", "TextRows", 20 );
	    	Geometry g = new Geometry();
	    	view.addLabel( g, Loc.name( 2, "Detail" ) );
	    	g = g.newLine();
	    	view.addField( g, "Exception" );
	    	
	    	application.show( view );
    	}
    	else {
    		// Without an exception, only a "not available" message for the detail page is shown.
    		application.showMessage( Phrase.notAvailable( Loc.name( 2, "Detail" ) ) );
    	}
    }
    
    

}
