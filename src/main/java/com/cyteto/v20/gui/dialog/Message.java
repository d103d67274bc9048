package com.cyteto.v20.gui.dialog;

import com.cyteto.v20.ajax.ActionReply;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;

/**
 * A message for the user: its severity, its (localizeable) text and how long
 * it stays on the screen.
 */
public class Message {

    private final Severity severity;
    private final LocalizeableObject message;
    private final DisplayDuration displayDuration;


    public Message( Severity severity, LocalizeableObject message, DisplayDuration displayDuration ) {
        this.severity = severity;
        this.message = message;
        this.displayDuration = displayDuration;
    }


    /**
     * The text is shown as it is, without translation.
     */
    public Message( Severity severity, String message, DisplayDuration displayDuration ) {
        this( severity, Loc.untranslated( message ), displayDuration );
    }


    /**
     * A message that stays until the user closes it.
     */
    public Message( Severity severity, LocalizeableObject message ) {
        this( severity, message, DisplayDuration.MANUAL );
    }


    /**
     * An informative standard text of the system, stored under the
     * category "Message" of the translation system.
     */
    public Message( String name ) {
        this( Severity.Info, new LocalizedString( "Message", name ), DisplayDuration.MANUAL );
    }


    /**
     * The message of an action reply, shown for a long time.
     */
    public Message( ActionReply actionReply ) {
        this( actionReply.getSeverity(), actionReply.getMessage(), DisplayDuration.LONG );
    }


    public Severity getSeverity() {
        return severity;
    }


    public LocalizeableObject getMessage() {
        return message;
    }


    public DisplayDuration getDisplayDuration() {
        return displayDuration;
    }


    /**
     * Shows the message on the given view; without a view nothing is shown.
     */
    public static void show( View view, Message message ) {
        if ( view != null ) {
            view.show( message );
        }
    }

}
