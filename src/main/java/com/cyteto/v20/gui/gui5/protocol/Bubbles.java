/*
 * List of Bubble objects with helpers that build each bubble from a Message, or from a Problem
 * turned into a Message, using the given Translator.
 */
package com.cyteto.v20.gui.gui5.protocol;

import com.cyteto.v20.gui.dialog.Message;
import com.cyteto.v20.locale.Translator;

import java.util.ArrayList;

public class Bubbles extends ArrayList<Bubble> {
    
    private static final long serialVersionUID = 1L;

    public static final String REF = "Bubbles";
    
    
    public void add( Message bubble, Translator translator ) {
        add( new Bubble( bubble, translator ) );
    }
    
    
    /**
     * Turns the problem into a Message with createMessage and then takes the same path as a
     * Message.
     */
    public void add( Problem problem, Translator translator ) {
        add( problem.createMessage(), translator );
    }
    
}
