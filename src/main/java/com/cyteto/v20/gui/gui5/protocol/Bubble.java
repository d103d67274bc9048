package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.gui.gui5.action.ActionString;
import com.cyteto.v20.gui.gui5.json.Gui5JSONObject;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Translator;

/**
 * Creates json to open a bubble in the client.
 */
public class Bubble extends Gui5JSONObject {


    /**
     * The icon is the lower-cased severity name and the title is the translated severity.
     */
    public Bubble( Message bubble, Translator translator ) {

        set( "text", bubble.getMessage().toString( translator ) );
        set( "icon", bubble.getSeverity().name().toLowerCase() );
        set( "title", bubble.getSeverity().toString( translator ) );

    }


    /**
     * Unlike the other constructors, this one also sends an action and a dismissDelay of -1.
     */
    public Bubble( Severity severity, LocalizeableObject message, Translator translator, ActionString action ) {

        set( "text", message.toString( translator ) );
        set( "icon", severity.name().toLowerCase() );
        set( "title", severity.toString( translator ) );
        set( "action", action );
        set( "dismissDelay", -1 );

    }
    
    
    /**
     * Creates a bubble from the given parameters.
     * @param message The text to display in the bubble.
     * @param translator Translates the texts.
     * @param icon Indicates the type of bubble.
     *             If null, the message's severity will be used to create the icon.
     */
    public Bubble( Message message, Translator translator, String icon ) {
        
        set( "text", message.getMessage().toString( translator ) );
        set( "icon", icon != null ? icon : message.getSeverity().name().toLowerCase() );
        set( "title", message.getSeverity().toString( translator ) );
        
    }

}
