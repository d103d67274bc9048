package com.cyteto.v20.ajax;

import com.cyteto.v20.document.ValueList;

/**
 * The answer to an action that was performed in an ajax call: what the client has to reload,
 * an optional message with its severity and, if the action filled the clipboard, the values
 * of the clipboard.
 */
public class ActionReply {


    private final ReloadInfo reloadInfo;

    private final String message;

    private final Severity severity;

    private final ValueList clipboard;


    /**
     * A reply without clipboard values.
     */
    public ActionReply( ReloadInfo reloadInfo, String message, Severity severity ) {
        this( reloadInfo, message, severity, null );
    }


    /**
     * @param message   the text to show, already translated; null shows nothing
     * @param clipboard the values to hand to the client's clipboard, or null
     */
    public ActionReply( ReloadInfo reloadInfo, String message, Severity severity, ValueList clipboard ) {
        this.reloadInfo = reloadInfo;
        this.message = message;
        this.severity = severity;
        this.clipboard = clipboard;
    }


    public String getMessage() {
        return message;
    }


    public Severity getSeverity() {
        return severity;
    }


    public ValueList getClipboard() {
        return clipboard;
    }


}
